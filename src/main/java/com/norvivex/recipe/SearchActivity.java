/*
 * Runs a paged recipe search. A query sent with the keyboard's search action or picked from the
 * suggestions goes through submitQuery, which resets paging and calls search. Scrolling to the end
 * calls onLoadMore, which raises mPageNumber and calls search for the next page. search keeps one
 * call in flight, and its callback writes each page into mRecipes, the list the adapter shows,
 * clearing it first for page 1. An empty or missing page sets mAllItemsLoaded, which stops paging
 * until the next query.
 */
package com.norvivex.recipe;

import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.norvivex.recipe.adapter.RecipeAdapter;
import com.norvivex.recipe.adapter.SuggestionAdapter;
import com.norvivex.recipe.model.Recipe;
import com.norvivex.recipe.network.ApiClient;
import com.norvivex.recipe.permission.AppHelper;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Searches the recipes for the query typed in the toolbar. Until a search runs, the saved queries
 * are offered as suggestions.
 */
public class SearchActivity extends BaseActivity {
    private EditText queryField;
    private RecyclerView suggestionList;
    private RecyclerView recyclerView;
    private View notFoundView;
    private SuggestionAdapter suggestionAdapter;
    private RecipeAdapter adapter;
    private Snackbar snackbar;
    private Call<List<Recipe>> searchCall;
    /**
     * Created with the activity, so it posts to the main thread. It is used to change the adapter
     * outside the scroll callback.
     */
    private Handler handler = new Handler();

    /**
     * The adapter holds this same list, so it is changed in place and each change is followed by
     * notifyDataSetChanged.
     */
    private final ArrayList<Recipe> mRecipes = new ArrayList<>();
    /**
     * Empty until the first query is submitted, and onLoadMore does nothing while it is empty.
     */
    private String mQuery = "";
    /**
     * Results page, starting at 1. Page 1 replaces the list, and later pages add to it.
     */
    private int mPageNumber = 1;
    private boolean mAllItemsLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        setupToolbar();

        notFoundView = findViewById(R.id.lyt_not_found);
        queryField = findViewById(R.id.search_query);
        queryField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Only the search action submits. Returning false leaves every other action to the
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    submitQuery(view.getText().toString());
                    return true;
                }
                return false;
            }
        });

        suggestionList = findViewById(R.id.suggestions);
        suggestionList.setLayoutManager(new LinearLayoutManager(this));
        suggestionAdapter = new SuggestionAdapter(this);
        suggestionAdapter.setClickListener(new SuggestionAdapter.OnSuggestionClickListener() {
            @Override
            public void onSuggestionClick(View view, String name, int position) {
                // Puts the picked suggestion into the field, so the field shows what is being
                // searched.
                queryField.setText(name);
                submitQuery(name);
            }
        });
        suggestionList.setAdapter(suggestionAdapter);

        recyclerView = findViewById(R.id.recycler);
        // One column per 300dp, at least one: a 360dp screen gets 1 column and a 720dp screen gets
        // 2.
        recyclerView.setLayoutManager(new GridLayoutManager(this, AppHelper.getSpanCount(this)));
        adapter = new RecipeAdapter(recyclerView, mRecipes, this);
        adapter.setRecipeClickListener(new RecipeAdapter.OnRecipeClickListener() {
            @Override
            public void onRecipeClick(View view, Recipe recipe) {
                RecipeDetailActivity.start(SearchActivity.this, recipe);
            }
        });
        adapter.setFavoriteClickListener(favoriteClickListener);
        adapter.setLoadMoreListener(new RecipeAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore(int current_page) {
                // No paging before a first query or after the last page. From page n the next
                // request asks for page n+1.
                if (!mAllItemsLoaded && !mQuery.isEmpty()) {
                    // Posted, so the adapter is not changed inside the scroll callback.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.addLoadingItem();
                        }
                    });
                    // Raised before the request, so if it fails, Retry in the snackbar asks for
                    // this same page again.
                    mPageNumber++;
                    search();
                }
            }
        });
        recyclerView.setAdapter(adapter);
    }

    /**
     * Saves the query as the newest suggestion and searches its first page. An empty query
     * searches nothing.
     */
    private void submitQuery(String query) {
        // Trimmed, so "  soup " is saved and searched as "soup", and input of only blanks stops
        // here.
        query = query.trim();
        if (query.isEmpty()) return;
        suggestionAdapter.addSuggestion(query);
        suggestionAdapter.reloadSuggestions();
        mQuery = query;
        mPageNumber = 1;
        mAllItemsLoaded = false;
        // Once a search runs the suggestions are hidden, and nothing in this class shows them
        // again.
        suggestionList.setVisibility(View.GONE);
        search();
    }

    private void search() {
        // A new or retried search removes the previous error bar.
        if (snackbar != null) snackbar.dismiss();
        // Cancels the older request so its late page can't mix into the new query's results. The
        // cancelled call reaches onFailure, which shows no error for it.
        if (searchCall != null) searchCall.cancel();
        searchCall = ApiClient.createApi(getApplicationContext()).searchRecipes(mPageNumber, AppConstants.pageSize, mQuery);
        searchCall.enqueue(new Callback<List<Recipe>>() {
            @Override
            public void onResponse(Call<List<Recipe>> call, Response<List<Recipe>> response) {
                // Drops the loading row added by onLoadMore before the list changes.
                adapter.removeLoadingItems();
                List<Recipe> recipes = response.body();
                // Page 1 means a new query, so old results go even when this page is empty. That
                // is how a search with no hits ends with an empty list.
                if (mPageNumber == 1) {
                    mRecipes.clear();
                }
                // An empty or missing page is the end of the results.
                if (recipes == null || recipes.isEmpty()) {
                    mAllItemsLoaded = true;
                } else {
                    for (Recipe recipe : recipes) {
                        // Each result gets the favourite state stored on this device: 1 or 0.
                        recipe.fav = favorites.isFavorite(recipe.id) ? 1 : 0;
                        mRecipes.add(recipe);
                    }
                }
                adapter.notifyDataSetChanged();
                // With no results after page 1, the not-found view replaces the grid. An empty
                // later page leaves the earlier results in view.
                notFoundView.setVisibility(mRecipes.isEmpty() ? View.VISIBLE : View.GONE);
                recyclerView.setVisibility(mRecipes.isEmpty() ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onFailure(Call<List<Recipe>> call, Throwable t) {
                adapter.removeLoadingItems();
                // A call cancelled by a newer search or by onDestroy shows no error.
                if (!call.isCanceled()) {
                    // The message depends on connectivity: no network gives no_internet, anything
                    // else refresh_failed.
                    showError(getString(AppHelper.isOnline(SearchActivity.this) ? R.string.refresh_failed : R.string.no_internet));
                }
            }
        });
    }

    private void showError(String message) {
        // Indefinite, so it stays until dismissed; each search dismisses it at its start.
        snackbar = Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.retry, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retries with the current mQuery and mPageNumber, which is the page that failed.
                search();
            }
        });
        snackbar.show();
    }

    @Override
    protected void onDestroy() {
        if (searchCall != null) searchCall.cancel();
        super.onDestroy();
    }
}
