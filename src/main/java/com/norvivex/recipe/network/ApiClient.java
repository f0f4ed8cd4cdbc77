/*
 * Builds the Retrofit implementation of RecipeApi on an OkHttp client with a 10 MiB disk cache.
 * Two interceptors steer that cache. While the device is offline, each request is rewritten to
 * accept only a cached reply. Network responses whose Cache-Control forbids reuse are rewritten to
 * allow caching for 10 seconds. The given context serves both the online check and the cache
 * directory, and each call to createApi builds a new client and cache.
 */
package com.norvivex.recipe.network;

import android.content.Context;
import android.util.Log;

import com.norvivex.recipe.permission.AppHelper;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    private static final String TAG = ApiClient.class.getSimpleName();

    /**
     * The recipe site's address. The system property recipe.base_url points the app at another
     * site, such as a local one.
     */
    public static String getBaseUrl() {
        return System.getProperty("recipe.base_url", "http://www.recipe-publisher.example/wordpress/");
    }

    public static RecipeApi createApi(final Context context) {

        // Re-write response: responses that forbid caching are made cacheable for a short time
        Interceptor rewriteCacheControlInterceptor = new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {
                Response originalResponse = chain.proceed(chain.request());
                String cacheControl = originalResponse.header("Cache-Control");

                // A missing header, or any one of these directives, counts as uncacheable. For
                // example, a reply carrying Cache-Control: no-cache is stored as public,
                // max-age=10, so the cache keeps a copy that the offline rewrite can later return.
                if (cacheControl == null || cacheControl.contains("no-store") || cacheControl.contains("no-cache") ||
                        cacheControl.contains("must-revalidate") || cacheControl.contains("max-age=0")) {
                    return originalResponse.newBuilder()
                            .header("Cache-Control", "public, max-age=" + 10)
                            .build();
                } else {
                    return originalResponse;
                }
            }
        };

        //Re-write request: if offline, only use cached response.
        Interceptor offlineMode = new Interceptor() {

            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {
                Request request = chain.request();

                // Offline, the request's Cache-Control, including the max-age=0 that RecipeApi
                // sets, is replaced so that OkHttp answers only from the cache. It accepts entries
                // up to 2419200 seconds (28 days) stale, and with nothing cached OkHttp returns a
                // 504 reply without touching the network.
                if (!AppHelper.isOnline(context)) {
                    Log.d(TAG, "rewriting request");
                    request = request.newBuilder()
                            .header("Cache-Control", "public, only-if-cached, max-stale="
                                    + 2419200)
                            .build();
                }

                return chain.proceed(request);
            }
        };

        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        // Level NONE keeps the logging interceptor in the chain but logs nothing.
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

        // 10240*1024 bytes is 10 MiB, kept in the app's cache directory.
        Cache cache = new Cache(context.getCacheDir(), (10240*1024));

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(httpLoggingInterceptor)
                .addNetworkInterceptor(rewriteCacheControlInterceptor)
                .addInterceptor(offlineMode)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .connectTimeout(5, TimeUnit.SECONDS)
                .cache(cache)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().setLenient().create()))
                .client(okHttpClient)
                .build();

        return retrofit.create(RecipeApi.class);
    }
}
