/*
 * Checks the app's offline cache. Answers are first fetched through the client from
 * ApiClient.createApi while online; then the network is removed. Cached bodies must still come
 * back without any new request reaching the server, and a recipe never fetched must fail with 504.
 */
package com.norvivex.recipe;

import android.content.Context;
import android.net.ConnectivityManager;

import com.google.gson.Gson;
import com.norvivex.recipe.network.ApiClient;
import com.norvivex.recipe.network.RecipeApi;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import okhttp3.mockwebserver.MockResponse;
import retrofit2.Response;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class OfflineTest extends SiteTest {

    /**
     * Routes recipe id with its own Cache-Control header, so each recipe can carry a different
     * caching rule; the body is the JSON of recipe(id).
     */
    private void route(int id, String cacheControl) {
        routes.put("wp-json/wp/v2/recipe/" + id,
                new MockResponse().setBody(new Gson().toJson(recipe(id))).setHeader("Cache-Control", cacheControl));
    }

    @Test
    public void cacheStoresAnswersThatForbidItAndServesThemOffline() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        RecipeApi api = ApiClient.createApi(app);
        route("wp-json/wp/v2/categories", Arrays.asList(category(3, "Soups")));
        route(5, "no-store");
        route(6, "max-age=600");
        // The categories route sends no Cache-Control, yet the answer carries public, max-age=10,
        // and so does no-store for recipe 5.
        assertEquals("public, max-age=10", api.getCategories().execute().headers().get("Cache-Control"));
        assertEquals("public, max-age=10", api.getRecipe(5).execute().headers().get("Cache-Control"));
        // A header that already allows caching comes through unchanged.
        assertEquals("max-age=600", api.getRecipe(6).execute().headers().get("Cache-Control"));

        // With no active network the app sees itself offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        int asked = server.getRequestCount();
        assertEquals("Recipe 5", api.getRecipe(5).execute().body().getName());
        assertEquals("Soups", api.getCategories().execute().body().get(0).name);
        // Recipe 8 was never fetched online, so nothing can serve it from the cache.
        Response<?> uncached = api.getRecipe(8).execute();
        assertEquals(504, uncached.code());
        // The two cached answers and the 504 must all be produced without reaching the server.
        assertEquals(asked, server.getRequestCount());
    }
}
