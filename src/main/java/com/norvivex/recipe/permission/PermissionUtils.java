/*
 * Reports which of the app's required permissions, here only external storage writing, the
 * activity has not been granted, as an array ready for a permission request.
 */
package com.norvivex.recipe.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public abstract class PermissionUtils  {

    private static final String[] REQUIRED_PERMISSIONS = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static String[] getMissingPermissions(Activity activity) {
        List<String> missingPermissions = new ArrayList<>();
        for (String permission : REQUIRED_PERMISSIONS) {
            // Below Android M, permissions are granted at install, so nothing is reported and the
            // result is an empty array.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }
        return missingPermissions.toArray(new String[missingPermissions.size()]);
    }
}
