/*
 * Tests the main recipe list with its category tabs: paging, retry after a failure, favourites,
 * the favourites screen, and the state kept when screens are recreated, all against the mock site.
 * Helpers build MainActivity with optional categories and find each tab's fragment. They also read
 * the ids a list shows from its adapter and drain recorded requests, so a test can check exactly
 * which site pages were asked for. Lists page five recipes at a time and fetch the next page on
 * reaching the last row; the tests check that a 404 page ends paging and that a pull to refresh
 * starts again from page 1.
 */
package com.norvivex.recipe;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.evernote.android.state.StateSaver;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.norvivex.recipe.adapter.RecipeAdapter;
import com.norvivex.recipe.model.Category;
import com.norvivex.recipe.model.Recipe;
import com.norvivex.recipe.storage.FavoritesDatabase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecipeListTest extends SiteTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Path of page n of the unfiltered list at five per page; a category tab's path appends
     * &categories=<id>.
     */
    private static String page(int n) {
        return "wp-json/wp/v2/recipe?page=" + n + "&per_page=5";
    }

    /**
     * Given categories travel as TAG_CATEGORIES and become tabs after the first; with none, the
     * extra is left out entirely.
     */
    private ActivityController<MainActivity> main(Category... categories) {
        Intent intent = new Intent(app, MainActivity.class);
        if (categories.length > 0) intent.putExtra("TAG_CATEGORIES", new ArrayList<>(Arrays.asList(categories)));
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static View tab(FragmentActivity a, int i) {
        // Looks the fragment up by the tag FragmentPagerAdapter gives to the page at position i of
        // the viewpager.
        return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + i).getView();
    }

    private static RecyclerView list(View tab) {
        return tab.findViewById(R.id.recycler);
    }

    private static String ids(RecyclerView r) {
        StringBuilder s = new StringBuilder();
        // Null entries in the adapter's list are left out, so only real recipes appear in the id
        // string.
        for (Recipe recipe : ((RecipeAdapter) r.getAdapter()).getRecipes()) if (recipe != null) s.append(' ').append(recipe.id);
        return s.toString().trim();
    }

    private static void idle() {
        // Advances the main looper by 500 ms, running what is due; unlike waitFor and settle it
        // never sleeps, so it gives the server thread no real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void scrollTo(RecyclerView r, int position) {
        // A negative position means the last row, e.g. with 5 rows, -1 scrolls to position 4.
        r.scrollToPosition(position < 0 ? r.getAdapter().getItemCount() - 1 : position);
        idle();
    }

    private static String snack(Activity a) {
        // Null when no snackbar is showing.
        TextView t = a.findViewById(android.support.design.R.id.snackbar_text);
        return t == null ? null : t.getText().toString();
    }

    /** The site requests made since the last call, images left out. */
    private List<String> asked() throws InterruptedException {
        List<String> paths = new ArrayList<>();
        RecordedRequest r;
        // Each take waits up to 100 ms, so the loop ends once no request has arrived for that
        // long.
        while ((r = server.takeRequest(100, TimeUnit.MILLISECONDS)) != null) {
            // substring(11) drops the 11 characters of /wordpress/, giving keys in the same form
            // as routes; image fetches lack wp-json and are skipped.
            if (r.getPath().contains("wp-json")) paths.add(r.getPath().substring(11));
        }
        return paths;
    }

    @Before
    public void restoreState() {
        // Switched off then on again before every test, so state saving starts enabled whatever an
        // earlier test left.
        StateSaver.setEnabledForAllActivitiesAndSupportFragments(app, false);
        StateSaver.setEnabledForAllActivitiesAndSupportFragments(app, true);
    }

    @Test
    public void tabsLoadPagesUntilNullBody() throws Exception {
        // All tab: page 1 is full (1 to 5), page 2 is short (6 and 7), page 3 is unrouted. Soups
        // gets an empty first page; Cakes (4) is unrouted.
        route(page(1), recipes(1, 5));
        route(page(2), recipes(6, 7));
        route(page(1) + "&categories=3", new ArrayList<Recipe>());
        MainActivity a = main(category(3, "Soups"), category(4, "Cakes")).get();
        TabLayout tabs = a.findViewById(R.id.tabs);
        // The all-recipes tab plus two categories makes 3 tabs.
        assertEquals(3, tabs.getTabCount());
        assertEquals("Soups", tabs.getTabAt(1).getText());
        RecyclerView all = list(tab(a, 0));
        waitFor(() -> tab(a, 1).findViewById(R.id.lyt_not_found).getVisibility() == View.VISIBLE && ids(all).equals("1 2 3 4 5"));
        // the Cakes tab's first page is a 404: its progress view gives way to the not-found view
        ((ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(2);
        waitFor(() -> tab(a, 2) != null && tab(a, 2).findViewById(R.id.lyt_not_found).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, tab(a, 2).findViewById(R.id.lyt_progress).getVisibility());
        // Reaching the end of page 1 asks for page 2.
        scrollTo(all, -1);
        waitFor(() -> ids(all).equals("1 2 3 4 5 6 7"));
        // Reaching the end again asks for page 3, which is a 404.
        scrollTo(all, -1);
        settle();
        // page 3 is a 404 (null body): no further page after scrolling down again
        scrollTo(all, 0);
        scrollTo(all, -1);
        settle();
        List<String> asked = asked();
        assertTrue(asked.contains(page(3)));
        assertFalse(asked.contains(page(4)));
        // a pull to refresh starts again from page 1
        route(page(1), recipes(20, 21));
        // SwipeRefreshLayout has no public way to fire its listener, so the private mListener
        // field is read by reflection and called as a pull would.
        Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pull.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pull.get(tab(a, 0).findViewById(R.id.swiperefresh))).onRefresh();
        // startsWith because only page 1 was refreshed; the new first page holds 20 and 21.
        waitFor(() -> ids(all).startsWith("20 21"));
    }

    @Test
    public void failedPageOffersRetry() throws Exception {
        route(page(1), recipes(1, 5));
        // Unparsable JSON makes page 2 fail even though the server answers 200.
        routes.put(page(2), new MockResponse().setBody("{"));
        MainActivity a = main().get();
        RecyclerView r = list(tab(a, 0));
        waitFor(() -> r.getAdapter().getItemCount() == 5);
        scrollTo(r, -1);
        waitFor(() -> a.getString(R.string.refresh_failed).equals(snack(a)));
        ConnectivityManager manager = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so the network can be restored after the offline retry.
        NetworkInfo online = manager.getActiveNetworkInfo();
        ShadowConnectivityManager connectivity = shadowOf(manager);
        connectivity.setActiveNetworkInfo(null);
        // Retry while offline must show no_internet instead of asking the site.
        a.findViewById(android.support.design.R.id.snackbar_action).performClick();
        waitFor(() -> a.getString(R.string.no_internet).equals(snack(a)));
        connectivity.setActiveNetworkInfo(online);
        route(page(2), recipes(6, 7));
        a.findViewById(android.support.design.R.id.snackbar_action).performClick();
        waitFor(() -> ids(r).equals("1 2 3 4 5 6 7"));
        // Page 2 is asked for twice, once for the failed parse and once for the good retry; the
        // offline retry made no request.
        assertEquals(Arrays.asList(page(1), page(2), page(2)), asked());
    }

    @Test
    public void heartTogglesFavourite() throws Exception {
        // The stored favourite for recipe 1 is named Old; after the list loads, the stored copy
        // must hold the site's name, Recipe 1.
        FavoritesDatabase db = new FavoritesDatabase(app);
        Recipe old = recipe(1);
        old.setName("Old");
        db.saveFavorite(1, old, 1);
        route(page(1), recipes(1, 5));
        route(page(1) + "&categories=3", recipes(1, 1));
        MainActivity a = main(category(3, "Soups")).get();
        RecyclerView r = list(tab(a, 0));
        // The Soups tab's list holds its own copy of recipe 1, which must follow each toggle too.
        List<Recipe> other = ((RecipeAdapter) list(tab(a, 1)).getAdapter()).getRecipes();
        waitFor(() -> r.getAdapter().getItemCount() == 5 && other.size() == 1);
        idle();
        assertEquals("Recipe 1", db.getPage(1, 5).get(0).getName());
        FloatingActionButton fab = r.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.fab_inner);
        TextView counter = ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_favorites)
                .getActionView().findViewById(R.id.counter);
        // The counter starts at 1 from the stored favourite.
        assertEquals("1", counter.getText().toString());
        // The first click removes the existing favourite (fav 0), and the second adds it back (fav
        // 1). Each pass checks the database, the other tab's copy, the counter, the icon, the
        // snackbar and the last analytics event.
        for (int fav = 0; fav < 2; fav++) {
            fab.performClick();
            idle();
            assertEquals(fav == 1, db.isFavorite(1));
            assertEquals(fav, other.get(0).fav);
            assertEquals("" + fav, counter.getText().toString());
            assertEquals(fav == 1 ? R.drawable.ic_favorite_black_48dp : R.drawable.ic_favorite_border_black_48dp,
                    shadowOf(fab.getDrawable()).getCreatedFromResId());
            String text = "Recipe 1 " + (fav == 1 ? "added to" : "removed from") + " favourites";
            waitFor(() -> text.equals(snack(a)));
            List<Pair<String, Bundle>> events = FirebaseAnalytics.getInstance(a).getLoggedEvents();
            Pair<String, Bundle> event = events.get(events.size() - 1);
            assertEquals("FAVORITES", event.first);
            assertEquals(fav == 1 ? "ADD" : "REMOVE", event.second.getString(FirebaseAnalytics.Param.ITEM_NAME));
        }
    }

    @Test
    public void favouritesScreenPagesNewestFirst() throws Exception {
        FavoritesDatabase db = new FavoritesDatabase(app);
        // Seven favourites saved in id order 1 to 7; the screen must show them newest first, five
        // per page.
        for (int i = 1; i <= 7; i++) {
            Recipe recipe = recipe(i);
            recipe.fav = 1;
            db.saveFavorite(i, recipe, i);
        }
        ActivityController<FavouritesActivity> c = Robolectric.buildActivity(FavouritesActivity.class).setup();
        FavouritesActivity a = c.get();
        idle();
        RecyclerView r = favourites(a);
        assertEquals("7 6 5 4 3", ids(r));
        scrollTo(r, -1);
        assertEquals("7 6 5 4 3 2 1", ids(r));
        scrollTo(r, 0);
        // Unfavouriting the top row, recipe 7, takes it off the list and out of the database.
        r.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.fab_inner).performClick();
        idle();
        assertEquals("6 5 4 3 2 1", ids(r));
        assertEquals(6, db.count());
        // The favourites screen reads only the database, so the site got no requests.
        assertTrue(asked().isEmpty());
        // taken off in its detail screen (the site's fresh copy), a recipe leaves the list too
        route("wp-json/wp/v2/recipe/6", recipe(6));
        r.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.lyt_content).performClick();
        RecipeDetailActivity detail = Robolectric.buildActivity(RecipeDetailActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        settle();
        detail.findViewById(R.id.fab_favorite).performClick();
        idle();
        assertEquals("5 4 3 2 1", ids(r));
        // a recreated screen keeps its one restored list, with both pages
        c.recreate();
        idle();
        assertEquals(1, c.get().getSupportFragmentManager().getFragments().size());
        assertEquals("5 4 3 2 1", ids(favourites(c.get())));
    }

    private static RecyclerView favourites(FragmentActivity a) {
        // The favourites list lives in the fragment placed in frame_content.
        return a.getSupportFragmentManager().findFragmentById(R.id.frame_content).getView().findViewById(R.id.recycler);
    }

    @Test
    public void listKeepsItsPagesAcrossRecreation() throws Exception {
        // Pages 1 and 2 are full and page 3 holds one recipe, so paging goes on after recreation.
        route(page(1), recipes(1, 5));
        route(page(2), recipes(6, 10));
        route(page(3), recipes(11, 11));
        ActivityController<MainActivity> c = main();
        RecyclerView r = list(tab(c.get(), 0));
        waitFor(() -> r.getAdapter().getItemCount() == 5);
        scrollTo(r, -1);
        waitFor(() -> r.getAdapter().getItemCount() == 10);
        settle();
        // Drained so the later asked() sees only requests made after recreation.
        asked(); // drain
        c.recreate();
        RecyclerView restored = list(tab(c.get(), 0));
        settle();
        // The ten recipes come back without being fetched again.
        assertEquals("1 2 3 4 5 6 7 8 9 10", ids(restored));
        scrollTo(restored, -1);
        waitFor(() -> ids(restored).endsWith("10 11"));
        assertEquals("1 2 3 4 5 6 7 8 9 10 11", ids(restored));
        // Only page 3 is asked for after recreation; page 1 is not fetched again.
        assertFalse(asked().contains(page(1)));

        // The site has no further comments for post 7, so after recreation only the two given ones
        // remain and the exclude list is kept as 4,9.
        route("wp-json/wp/v2/comments?post=7&page=1&per_page=5&exclude=4%2C9", new ArrayList<>());
        Intent given = new Intent(app, CommentsActivity.class).putExtra("recipe_id", 7)
                .putExtra("recipe_comments", new ArrayList<>(Arrays.asList(comment(4, "approved"), comment(9, "approved"))));
        ActivityController<CommentsActivity> comments = Robolectric.buildActivity(CommentsActivity.class, given).setup();
        settle();
        comments.recreate();
        settle();
        assertEquals(2, ((RecyclerView) comments.get().findViewById(R.id.comments)).getAdapter().getItemCount());
        assertEquals("4,9", comments.get().mExclude);

        // a comments page that failed is asked for again when the recreated screen scrolls
        String first = "wp-json/wp/v2/comments?post=8&page=1&per_page=5&exclude=5";
        // DISCONNECT_AT_START drops the connection, so this page 1 fetch fails.
        routes.put(first, new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        comments = Robolectric.buildActivity(CommentsActivity.class, new Intent().putExtra("recipe_id", 8)
                .putExtra("recipe_comments", new ArrayList<>(Arrays.asList(comment(5, "approved"))))).setup();
        TextView empty = comments.get().findViewById(R.id.emptyComments);
        // Waits until the failure shows the emptyComments view.
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        // The same page now succeeds, so the recreated screen can add comment 30.
        route(first, Arrays.asList(comment(30, "approved")));
        comments.recreate();
        RecyclerView shown = comments.get().findViewById(R.id.comments);
        // Given comment 5 + fetched comment 30 = 2 rows.
        waitFor(() -> shown.getAdapter().getItemCount() == 2);
    }
}
