/*
 * Main screen with a navigation drawer, a search action and one tab per recipe category, each tab
 * a RecipeListFragment opened with that category's id. onCreate fills mCategories before
 * setupViewPager reads it, so loadCategories must keep running first. The favourites count in the
 * drawer is refreshed on resume and after each recipe click. Back closes an open drawer first, and
 * otherwise needs a second press within 2000 ms to finish.
 */
package com.norvivex.recipe;

import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.norvivex.recipe.fragment.RecipeListFragment;
import com.norvivex.recipe.model.Category;
import com.norvivex.recipe.model.Recipe;
import com.norvivex.recipe.permission.AppHelper;
import com.evernote.android.state.State;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends BaseActivity implements RecipeListFragment.OnRecipeClickListener {
    private NavigationView navigationView;
    private long lastBackPressTime = 0;

    /**
     * The state saver restores this list, but loadCategories clears it and rebuilds it from the
     * intent on every onCreate.
     */
    @State
    ArrayList<Category> mCategories = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setupToolbar();
        setupDrawer();
        loadCategories();
        ViewPager viewPager = findViewById(R.id.viewpager);
        setupViewPager(viewPager);
        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
    }

    private void loadCategories() {
        // Clearing first keeps a restored list from gaining duplicates. The first tab is always an
        // all-recipes entry whose id keeps the Category default.
        mCategories.clear();
        Category allRecipes = new Category();
        allRecipes.name = getString(R.string.all_recipes);
        mCategories.add(allRecipes);

        // Without the extra, only the all-recipes tab is built.
        if (getIntent().hasExtra("TAG_CATEGORIES")) {
            ArrayList<Category> categories = (ArrayList<Category>) getIntent().getSerializableExtra("TAG_CATEGORIES");
            mCategories.addAll(categories);
        }
    }

    private void setupDrawer() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Ties the drawer to the toolbar's navigation button, and syncState matches the icon to
        // the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
            }
        };

        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                return handleNavigationItem(menuItem.getItemId());
            }
        });
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back closes an open start drawer first. Only with the drawer closed does it reach
        // handleBackPress and its double-press exit.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            handleBackPress();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_search) {
            AppHelper.openSearch(this);
        }

        // Search is opened and the item is still passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * An unknown id opens nothing but still closes the drawer and returns true, so every drawer
     * item counts as handled.
     */
    public boolean handleNavigationItem(int itemId) {
        if (itemId == R.id.nav_favorites) {
            AppHelper.openFavourites(this);
        } else if (itemId == R.id.nav_rate) {
            AppHelper.rateApp(this);
        } else if (itemId == R.id.nav_settings) {
            AppHelper.openSettings(this);
        } else if (itemId == R.id.nav_terms) {
            AppHelper.openTerms(this);
        } else if (itemId == R.id.nav_privacy) {
            AppHelper.openPrivacy(this);
        } else if (itemId == R.id.nav_copyright) {
            AppHelper.openCopyright(this);
        } else if (itemId == R.id.nav_about) {
            AppHelper.openAbout(this);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    public void handleBackPress() {
        // Example with lastBackPressTime at 0: a press at 10000 ms shows the toast and stores
        // 10000. A press at 11500 differs by 1500, which is at most 2000, so the activity
        // finishes.
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            Toast.makeText(this, R.string.press_again_exit_app, Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        } else {
            finish();
        }
    }

    /**
     * Runs on each return to this screen, so changes made on another screen, such as favourites,
     * appear in the count.
     */
    @Override
    protected void onResume() {
        // Refresh favourite counter.
        updateFavouritesBadge(navigationView, R.id.nav_favorites, favorites.count());
        super.onResume();
    }

    private void updateFavouritesBadge(NavigationView navigationView, int menuItemId, int count) {
        // Relies on the menu item having an action view that contains R.id.counter.
        View actionView = navigationView.getMenu().findItem(menuItemId).getActionView();

        TextView textView = actionView.findViewById(R.id.counter);
        textView.setText(String.format(Locale.getDefault(), "%d", count));
    }

    private void setupViewPager(ViewPager viewPager) {
        // Pages are held in the two lists below and handed out by position.
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());

        for (Category category : mCategories) {
            Fragment listFragment = new RecipeListFragment();
            Bundle args = new Bundle();
            args.putInt(RecipeListFragment.categoryArgKey, category.id);
            listFragment.setArguments(args);
            adapter.addFragment(listFragment, category.name);
        }

        viewPager.setAdapter(adapter);
    }

    /**
     * fragments and titles are parallel lists that addFragment keeps in step, so index i gives
     * both a tab's fragment and its title.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

    // Called from recipe list fragment.
    @Override
    public void onRecipeClick(View v, Recipe recipe) {
        favoriteClickListener.onRecipeClick(v, recipe);
        // The click may change the favourites, so the badge is refreshed straight after it.
        updateFavouritesBadge(navigationView, R.id.nav_favorites, favorites.count());
    }
}
