/*
 * Gives each test a fresh MockWebServer that answers from its routes map. It also provides
 * builders for recipes, comments and categories, and two ways to run the main looper while network
 * threads answer. The site's URL reaches the app through the recipe.base_url system property,
 * which is set once the server has started and cleared before it shuts down. Tests may replace a
 * route mid-test to change the answers that follow.
 */
package com.norvivex.recipe;

import android.os.Looper;

import com.google.gson.Gson;
import com.norvivex.recipe.model.Category;
import com.norvivex.recipe.model.Comment;
import com.norvivex.recipe.model.Recipe;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that need the recipe site: a MockWebServer on loopback that the app's base URL
 * setting points at. Each test puts the answers it needs into routes, keyed by path and query
 * below the site's base ("wp-json/wp/v2/categories"); anything else is a 404.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SiteTest {
    /**
     * Held in a static field so java.util.logging can't collect the logger and lose the WARNING
     * level set below.
     */
    private static final Logger SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());

    static {
        SERVER_LOG.setLevel(Level.WARNING);
    }

    protected final MockWebServer server = new MockWebServer();
    /**
     * Written by the test thread and read by the server's dispatcher for every request.
     */
    protected final Map<String, MockResponse> routes = new HashMap<>();

    @Before
    public void startSite() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Paths arrive as /wordpress/<rest>, e.g. /wordpress/wp-json/wp/v2/recipe/6
                // becomes the key wp-json/wp/v2/recipe/6; the query stays in the key, so its order
                // and encoding must match exactly.
                MockResponse response = routes.get(request.getPath().substring("/wordpress/".length()));
                return response != null ? response : new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        // The base URL ends in /wordpress/, the prefix the dispatcher strips.
        System.setProperty("recipe.base_url", server.url("/wordpress/").toString());
    }

    @After
    public void stopSite() throws IOException {
        System.clearProperty("recipe.base_url");
        server.shutdown();
    }

    protected void route(String pathAndQuery, Object body) {
        // Answered with status 200 and the body serialized by Gson.
        routes.put(pathAndQuery, new MockResponse().setBody(new Gson().toJson(body)));
    }

    /**
     * The description is HTML, and the list of images holds the main image first, then a second
     * one.
     */
    protected static Recipe recipe(int id) {
        Recipe recipe = new Recipe();
        recipe.id = id;
        recipe.setName("Recipe " + id);
        recipe.setDescription("<p>How to make " + id + "</p>");
        recipe.image = "img/" + id + ".png";
        recipe.images.add(recipe.image);
        recipe.images.add("img/" + id + "b.png");
        return recipe;
    }

    /** Recipes with the ids from first to last, inclusive. */
    protected static List<Recipe> recipes(int first, int last) {
        List<Recipe> recipes = new ArrayList<>();
        for (int id = first; id <= last; id++) {
            recipes.add(recipe(id));
        }
        return recipes;
    }

    protected static Comment comment(int id, String status) {
        // Parsed from JSON so the nested content.rendered field is filled as it would be from the
        // site.
        return new Gson().fromJson("{\"id\":" + id + ",\"author_name\":\"Ann\",\"status\":\"" + status
                + "\",\"date_gmt\":\"2024-01-02T10:00:00\",\"content\":{\"rendered\":\"<p>Nice</p>\"}}", Comment.class);
    }

    protected static Category category(int id, String name) {
        Category category = new Category();
        category.id = id;
        category.name = name;
        return category;
    }

    /** Runs the main looper until the condition holds; fails after five seconds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 5000 ms from now, measured in real time.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round moves the main looper on by 50 ms and sleeps 10 ms, so network threads
            // get real time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** Lets the pending network calls answer and runs what they post. */
    protected static void settle() throws Exception {
        // 20 rounds give 1 s of looper time and at least 200 ms of real time; unlike waitFor,
        // there is no condition, so it never fails.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }
}
