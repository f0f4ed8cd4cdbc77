/*
 * Common base for the app's screens. onCreate opens a FavoritesDatabase for subclasses to use.
 * setupToolbar installs the layout's toolbar with an up button, which onOptionsItemSelected
 * handles by finishing the activity. The shared favourite listener flips a recipe's favourite
 * state in memory and in the database, shows a Snackbar, logs the event, swaps the button icon and
 * publishes the recipe on the application's event relay.
 */
package com.norvivex.recipe;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.norvivex.recipe.adapter.RecipeAdapter;
import com.norvivex.recipe.event.RecipeWrapper;
import com.norvivex.recipe.model.Recipe;
import com.norvivex.recipe.storage.FavoritesDatabase;
import com.norvivex.recipe.storage.ListTypes;

public abstract class BaseActivity extends AppCompatActivity {

    protected Toolbar toolbar;
    protected FavoritesDatabase favorites;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses must call super.onCreate before touching favorites, since it is only created
        // here.
        favorites = new FavoritesDatabase(this);
    }

    protected void setupToolbar () {
        // Needs R.id.toolbar in the current layout, so call it after setContentView.
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in setupToolbar arrives as android.R.id.home and closes the
            // screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Toggles the favourite state of the clicked recipe
    protected RecipeAdapter.OnRecipeClickListener favoriteClickListener = new RecipeAdapter.OnRecipeClickListener() {
        @Override
        public void onRecipeClick(View view, Recipe recipe) {
            // The cast assumes the clicked view is the favourite button, which is what
            // RecipeAdapter passes.
            FloatingActionButton fab = (FloatingActionButton) view;
            View parentView = findViewById(android.R.id.content);

            // Flips fav between 0 and 1, e.g. 0 becomes 1. The branch below is chosen by the
            // database, not by this field.
            recipe.fav = 1 - recipe.fav;
            if (favorites.isFavorite(recipe.id)) {
                favorites.removeFavorite(recipe.id);
                Snackbar.make(parentView, recipe.getName()+ " " + getString(R.string.remove_favourite), Snackbar.LENGTH_SHORT).show();

                RecipeApplication.getInstance().logRecipeEvent(ListTypes.Type.FAVORITES.name(), "REMOVE", recipe.getName());

                fab.setImageResource(R.drawable.ic_favorite_border_black_48dp);
            } else {
                // The current time is stored with the favourite.
                favorites.saveFavorite(recipe.id, recipe, System.currentTimeMillis());
                Snackbar.make(parentView, recipe.getName()+ " " + getString(R.string.add_favourite), Snackbar.LENGTH_SHORT).show();

                RecipeApplication.getInstance().logRecipeEvent(ListTypes.Type.FAVORITES.name(), "ADD", recipe.getName());

                fab.setImageResource(R.drawable.ic_favorite_black_48dp);
            }

            ((RecipeApplication)getApplication()).getEventRelay().publish(new RecipeWrapper(recipe));
        }
    };
}
