/*
 * Hosts one RecipeListFragment opened with category argument -2 and passes its recipe clicks to
 * favoriteClickListener, which this class inherits since it does not declare it.
 */
package com.norvivex.recipe;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.norvivex.recipe.fragment.RecipeListFragment;
import com.norvivex.recipe.model.Recipe;

public class FavouritesActivity extends BaseActivity implements RecipeListFragment.OnRecipeClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favourites);

        // get favourites. A recreated screen keeps the list fragment it restored.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            Fragment listFragment = new RecipeListFragment();
            args.putInt(RecipeListFragment.categoryArgKey, -2);
            listFragment.setArguments(args);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.frame_content, listFragment);
            transaction.commit();
        }

        setupToolbar();
    }

    // Called from recipe list fragment.
    @Override
    public void onRecipeClick(View v, Recipe recipe) {
        // Unlike MainActivity, this screen updates no favourites badge after a click.
        favoriteClickListener.onRecipeClick(v, recipe);
    }
}
