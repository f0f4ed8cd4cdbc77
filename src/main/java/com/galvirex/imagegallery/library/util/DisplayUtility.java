/*
 * Reads the screen's size from the context's display metrics, either in pixels or as a check
 * against a width in dp.
 */
package com.galvirex.imagegallery.library.util;

import android.content.Context;
import android.util.DisplayMetrics;

public final class DisplayUtility {

    private DisplayUtility() {
    }

    /**
     * Screen width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * A screen at least 600dp wide.
     */
    public static boolean isWideScreen(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Pixels over density gives dp. For example, 1080 px at density 3.0 is 360 dp, which is
        // not wide, while 1600 px at 2.0 is 800 dp, which is.
        return metrics.widthPixels / metrics.density >= 600;
    }
}
