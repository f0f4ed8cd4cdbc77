/*
 * Drives the launch flow step by step on Robolectric's main looper. It builds the launcher from
 * the launch intent and grants its permission request, then polls until the launcher starts the
 * next screen. It builds MainActivity from that captured intent and polls again until the first
 * tab's list has items. Every wait goes through waitFor, which moves the looper's clock forward
 * while real time also passes for work on other threads.
 */
package com.norvivex.recipe;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.norvivex.recipe.adapter.RecipeAdapter;
import com.norvivex.recipe.model.Recipe;
import com.norvivex.recipe.site.RecipeSite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, with Robolectric as its host: runs the recipe-site stand-in on loopback, points
 * the app's base URL at it, launches the manifest's launcher as a user would, and prints the main
 * screen (its tabs and the first tab's recipes). A picture of that screen goes to
 * target/main-screen.png. Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // Serves data read from stubs/site/data, and its base URL goes into the recipe.base_url
        // property.
        RecipeSite site = RecipeSite.start(new File("stubs/site/data"));
        System.setProperty("recipe.base_url", site.getBaseUrl());
        try {
            run();
        } finally {
            // Runs whether run returns or throws, so no property or server is left behind for
            // later code.
            System.clearProperty("recipe.base_url");
            site.stop();
        }
    }

    private void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher is looked up from the manifest instead of named, so the activity built is
        // whichever one the manifest declares.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume to visible, as a real launch
        // would.
        final Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        // The permission prompt, answered "allow".
        shadowOf(splash).getNextStartedActivity();
        // The permissions the launcher asked for. Each is granted both in the shadow application
        // and in the result passed back.
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        // new int[] holds zeros, which is PERMISSION_GRANTED for every permission asked.
        splash.onRequestPermissionsResult(200, asked, new int[asked.length]);

        // The categories load, then MainActivity starts two seconds later.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peek leaves the intent queued, so the getNextStartedActivity below can still
                // take it.
                return shadowOf(splash).peekNextStartedActivity() != null;
            }
        }, 15);
        Intent next = shadowOf(splash).getNextStartedActivity();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();

        // The tag FragmentPagerAdapter gives the fragment at position 0 of this pager, which is
        // the first tab.
        final Fragment firstTab = main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":0");
        final RecyclerView list = (RecyclerView) firstTab.getView().findViewById(R.id.recycler);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Items in the list mean the first tab's recipes have arrived.
                return list.getAdapter().getItemCount() > 0;
            }
        }, 15);
        // Time for the pictures.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Never true, so this waits the full two seconds while the looper keeps running.
                return false;
            }
        }, 2);

        TabLayout tabs = main.findViewById(R.id.tabs);
        StringBuilder tabTitles = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            tabTitles.append(i == 0 ? "" : " | ").append(tabs.getTabAt(i).getText());
        }
        System.out.println("Tabs: " + tabTitles);
        System.out.println("Recipes in \"" + tabs.getTabAt(0).getText() + "\":");
        List<Recipe> recipes = ((RecipeAdapter) list.getAdapter()).getRecipes();
        for (Recipe recipe : recipes) {
            // Null entries in the adapter's list are skipped.
            if (recipe != null) System.out.println("  " + recipe.getName());
        }

        View screen = main.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size. NATIVE graphics mode is what lets
        // draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // Quality 100 is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getPath());
    }

    /**
     * Runs the main looper until the condition holds or the seconds have passed.
     */
    private static void waitFor(Callable<Boolean> condition, int seconds) throws Exception {
        // Wall-clock deadline: 15 seconds gives end = now + 15000 ms. The condition is checked
        // first, so a condition that already holds returns at once.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.call() && System.currentTimeMillis() < end) {
            // Advances the looper's clock by 50 ms, running the tasks that come due, then sleeps
            // 20 ms of real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
