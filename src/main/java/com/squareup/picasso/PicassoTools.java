package com.squareup.picasso;

/**
 * Lives in Picasso's package to reach its package-private memory cache.
 */
public final class PicassoTools {

    private PicassoTools() {
    }

    public static void clearCache(Picasso picasso) {
        picasso.cache.clear();
    }
}
