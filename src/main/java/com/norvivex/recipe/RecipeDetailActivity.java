/*
 * Shows one recipe and keeps it current. onCreate wires the views, shows the recipe passed under
 * "key_recipe", then asks the API for the same id. A non-null response replaces it through
 * showRecipe, which also recomputes the favourite flag from local storage. The click handlers read
 * the recipe field when clicked, so they act on whichever copy is shown. Coming back from the
 * comments screen with RESULT_OK loads the recipe again, and onDestroy cancels the pending call.
 */
package com.norvivex.recipe;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.norvivex.recipe.adapter.ImageAdapter;
import com.norvivex.recipe.model.Recipe;
import com.norvivex.recipe.network.ApiClient;
import com.norvivex.recipe.permission.AppHelper;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One recipe: its images, description and favourite button, and the way to its comments. Shows
 * the recipe it is given at once, then the fresh copy from the server.
 */
public class RecipeDetailActivity extends BaseActivity {
    /**
     * Request code that picks out the comments screen's result in onActivityResult.
     */
    private static final int REQUEST_COMMENTS = 1;

    private Recipe recipe;
    /**
     * The latest API call, kept so onDestroy can cancel it.
     */
    private Call<Recipe> recipeCall;
    private RecyclerView imagesList;
    private TextView descriptionView;
    private FloatingActionButton favButton;

    public static void start(AppCompatActivity activity, Recipe recipe) {
        Intent intent = new Intent(activity, RecipeDetailActivity.class);
        intent.putExtra("key_recipe", recipe);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recipe_detail);
        setupToolbar();

        imagesList = findViewById(R.id.images);
        imagesList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        descriptionView = findViewById(R.id.recipe_description);
        favButton = findViewById(R.id.fab_favorite);
        favButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the recipe held at click time, which may be the server's fresher copy.
                favoriteClickListener.onRecipeClick(view, recipe);
            }
        });
        findViewById(R.id.comments_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RecipeDetailActivity.this, CommentsActivity.class);
                // The comments screen gets the id and the current comments. startActivityForResult
                // lets a posted comment come back as RESULT_OK.
                intent.putExtra("recipe_id", recipe.id);
                intent.putExtra("recipe_comments", recipe.comments);
                startActivityForResult(intent, REQUEST_COMMENTS);
            }
        });

        // Must run before loadRecipe and trackScreen, because both read the recipe field that
        // showRecipe sets.
        showRecipe((Recipe) getIntent().getSerializableExtra("key_recipe"));
        loadRecipe();
        RecipeApplication.getInstance().trackScreen(recipe.getName(), this);
    }

    private void showRecipe(Recipe shown) {
        recipe = shown;
        // The flag is recomputed from local storage on every call, so a server copy never replaces
        // the user's choice: 1 when saved as a favourite, 0 otherwise.
        recipe.fav = favorites.isFavorite(recipe.id) ? 1 : 0;
        setTitle(recipe.getName());

        // A new adapter on each call, so a refreshed recipe replaces the whole image list.
        ImageAdapter imageAdapter = new ImageAdapter(recipe.images, this);
        imageAdapter.setClickListener(new ImageAdapter.OnImageClickListener() {
            @Override
            public void onImageClick(View view, String image, int position) {
                // Copied into an ArrayList because start takes one. position is the tapped image's
                // index, so the gallery opens on that image.
                GalleryActivity.start(RecipeDetailActivity.this, new ArrayList<>(recipe.images), position);
            }
        });
        imagesList.setAdapter(imageAdapter);
        descriptionView.setText(AppHelper.formatText(recipe.getDescription()));
        // Outline heart when not a favourite, filled heart when it is.
        favButton.setImageResource(recipe.fav == 0 ? R.drawable.ic_favorite_border_black_48dp : R.drawable.ic_favorite_black_48dp);
    }

    private void loadRecipe() {
        // Uses the id of the recipe shown now, which on the first load is the intent's recipe.
        recipeCall = ApiClient.createApi(getApplicationContext()).getRecipe(recipe.id);
        recipeCall.enqueue(new Callback<Recipe>() {
            @Override
            public void onResponse(Call<Recipe> call, Response<Recipe> response) {
                // Without a fresh copy the given one stays.
                if (response.body() != null) {
                    showRecipe(response.body());
                }
            }

            // Failures, cancellations included, leave the screen showing the copy it already has.
            @Override
            public void onFailure(Call<Recipe> call, Throwable t) {
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A comment was posted: load the recipe again for its comments.
        if (requestCode == REQUEST_COMMENTS && resultCode == RESULT_OK) {
            loadRecipe();
        }
    }

    @Override
    protected void onDestroy() {
        // Keeps a late response from reaching showRecipe once the screen is being destroyed.
        if (recipeCall != null) recipeCall.cancel();
        super.onDestroy();
    }
}
