/*
 * Exercises navigation from the main drawer and from the settings screen. Each menu item or
 * preference is triggered, then a helper takes the next started intent from the activity's shadow
 * and checks its target, the market link, or the WebViewActivity URL and title. Pages are expected
 * under server.url("/wordpress/"), so the app's base URL must point at that server. Back-press
 * timing, clearing the cache after confirmation, and a page opened from settings are checked too.
 */
package com.norvivex.recipe;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.TextView;

import com.norvivex.recipe.storage.FavoritesDatabase;
import com.squareup.picasso.Cache;
import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class NavigationTest extends SiteTest {

    /**
     * getNextStartedActivity removes the intent it returns, so successive calls check successive
     * starts in order.
     */
    private static Intent started(Activity a, Class<?> screen) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private Intent page(Activity a, String path, int title) {
        Intent intent = started(a, WebViewActivity.class);
        // Expected URL is the server's /wordpress/ root plus the page path, for example terms/.
        assertEquals(server.url("/wordpress/" + path).toString(), intent.getStringExtra("url"));
        assertEquals(a.getString(title), intent.getStringExtra("title"));
        return intent;
    }

    private static void assertRate(Activity a) {
        Intent rate = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The id is the app's package name, which rateApp appends.
        assertEquals("market://details?id=com.norvivex.recipe", rate.getDataString());
    }

    /**
     * Runs main-looper tasks that fall due within ms of simulated time.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void drawerItemsOpenTheirScreensAndFavouritesShowsCount() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        TextView counter = (TextView) menu.findItem(R.id.nav_favorites).getActionView().findViewById(R.id.counter);
        assertEquals("0", counter.getText().toString());
        // Written straight to storage. The counter shows it only after the pause and resume, so
        // the count is read on resume.
        new FavoritesDatabase(main).saveFavorite(7, recipe(7), 1);
        controller.pause().resume();
        assertEquals("1", counter.getText().toString());

        // Each action starts one activity, and each start is checked before the next action so
        // intents match in order.
        menu.performIdentifierAction(R.id.nav_favorites, 0);
        started(main, FavouritesActivity.class);
        menu.performIdentifierAction(R.id.nav_rate, 0);
        assertRate(main);
        menu.performIdentifierAction(R.id.nav_settings, 0);
        started(main, SettingActivity.class);
        menu.performIdentifierAction(R.id.nav_terms, 0);
        page(main, "terms/", R.string.title_terms);
        menu.performIdentifierAction(R.id.nav_privacy, 0);
        page(main, "privacy-policy/", R.string.title_privacy);
        menu.performIdentifierAction(R.id.nav_copyright, 0);
        page(main, "copyright/", R.string.title_copyright);
        menu.performIdentifierAction(R.id.nav_about, 0);
        page(main, "about/", R.string.title_about);
    }

    @Test
    public void backClosesDrawerThenTwoBacksWithinTwoSecondsLeave() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // false opens the drawer without animation, so it is open at once.
        drawer.openDrawer(Gravity.START, false);
        main.onBackPressed();
        // Lets the scheduled steps of the close animation run.
        idle(500);
        drawer.computeScroll(); // as the next frame would
        idle(100);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        // Closing the drawer does not count as a first back press, so no toast has been shown yet.
        assertEquals(0, ShadowToast.shownToastCount());

        main.onBackPressed();
        // The first back press with the drawer closed only warns.
        assertEquals(main.getString(R.string.press_again_exit_app), ShadowToast.getTextOfLatestToast());
        Thread.sleep(2100); // the app reads the wall clock
        main.onBackPressed();
        // More than two seconds have passed, so this press warns again instead of leaving: two
        // toasts in all.
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());
        // Within two seconds of the last warning, so the activity finishes.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    private static void click(SettingActivity.SettingsFragment f, String key) {
        // Looks up the preference by key; "Terms and conditions" below is passed as a key as it
        // stands.
        f.findPreference(key).performClick();
    }

    @Test
    public void settingsClearCacheAfterConfirmAndOpenPages() throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The settings fragment is the one placed in the content view.
        SettingActivity.SettingsFragment f = (SettingActivity.SettingsFragment)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        File file = new File(settings.getCacheDir(), "cached");
        assertTrue(file.createNewFile());
        // Picasso's cache field isn't public, so reflection gives the test the memory cache to
        // fill and check.
        Field field = Picasso.class.getDeclaredField("cache");
        field.setAccessible(true);
        Cache images = (Cache) field.get(Picasso.with(settings));
        images.set("image", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));

        click(f, "key_clear_cache");
        // Nothing is deleted until the dialog is confirmed.
        assertTrue(file.exists());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives posted work time to run before the checks.
        idle(100);
        assertFalse(file.exists());
        // Both the file in the cache directory and Picasso's memory cache are emptied.
        assertEquals(0, images.size());
        assertEquals("Cache cleared",
                ((TextView) settings.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());

        click(f, "key_rate");
        assertRate(settings);
        click(f, "Terms and conditions");
        page(settings, "terms/", R.string.title_terms);
        click(f, "key_about");
        Intent about = page(settings, "about/", R.string.title_about);

        // Builds the web screen from the captured intent to check that it uses the title and url
        // extras.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, about).setup().get();
        assertEquals("About", ((Toolbar) web.findViewById(R.id.toolbar)).getTitle());
        // The WebView with id description loads exactly the url extra.
        assertEquals(about.getStringExtra("url"), shadowOf((WebView) web.findViewById(R.id.description)).getLastLoadedUrl());
    }
}
