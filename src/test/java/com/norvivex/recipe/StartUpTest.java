/*
 * Robolectric tests of the splash screen's start-up, which must ask for the write-storage
 * permission, fetch the categories from the site and then open MainActivity. allowPermission
 * builds and sets up the activity, checks the permission request and grants it, so each test
 * begins at the point where loading starts. One test checks the delay before MainActivity opens
 * and that the categories reach it in the intent. The other lets the first load fail, then
 * registers categories and clicks the snackbar's action to load them again.
 */
package com.norvivex.recipe;

import android.Manifest;
import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.TextView;

import com.norvivex.recipe.model.Category;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartUpTest extends SiteTest {

    private SplashActivity allowPermission() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(splash);
        // The request must be for write-storage alone; comparing as lists makes both the order and
        // the count of requested permissions part of the check.
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadow.getLastRequestedPermission().requestedPermissions));
        shadow.getNextStartedActivity(); // the permission prompt
        // 200 is passed as the request code, and 0 is PackageManager.PERMISSION_GRANTED, so this
        // reports the permission as granted and lets loading begin.
        splash.onRequestPermissionsResult(200, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        return splash;
    }

    @Test
    public void loadsCategoriesThenOpensMainTwoSecondsLater() throws Exception {
        route("wp-json/wp/v2/categories", Arrays.asList(category(3, "Soups"), category(4, "Salads")));
        final SplashActivity splash = allowPermission();
        // Taken right after the grant, so the measured span covers both the load and the wait
        // before the activity finishes.
        long asked = System.currentTimeMillis();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return splash.isFinishing();
            }
        });
        // At least 2000 ms must pass between the grant and finishing, so a hand-off that comes any
        // sooner fails here.
        assertTrue(System.currentTimeMillis() - asked >= 2000);
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Index 1 is Salads only if the list keeps the order in which the site returned the
        // categories.
        ArrayList<Category> categories = (ArrayList<Category>) main.getSerializableExtra("TAG_CATEGORIES");
        assertEquals("Salads", categories.get(1).name);
    }

    @Test
    public void failureShowsRetryThatLoadsAgain() throws Exception {
        final SplashActivity splash = allowPermission();
        settle();
        // No categories route is registered at this point, and the test expects the load to fail
        // with the no_category message and start no activity.
        View snackbarText = splash.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(splash.getString(R.string.no_category), ((TextView) snackbarText).getText().toString());
        assertNull(shadowOf(splash).peekNextStartedActivity());

        route("wp-json/wp/v2/categories", Arrays.asList(category(3, "Soups")));
        splash.findViewById(android.support.design.R.id.snackbar_action).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(splash).peekNextStartedActivity() != null;
            }
        });
        // Two requests are expected: the failed first load and the retry set off by the snackbar
        // action.
        assertEquals(2, server.getRequestCount());
        assertNotNull(shadowOf(splash).getNextStartedActivity().getSerializableExtra("TAG_CATEGORIES"));
    }
}
