/*
 * Shows a paged grid of recipes from one of three sources chosen by mCategoryId: all recipes or
 * one category from the API, or favorites from the local database. loadRecipes is the one path
 * that fills mRecipes, which is the list the adapter displays. Swipe refresh resets to page 1,
 * reaching the end of the grid requests the next page, and the error snackbar's retry runs it
 * again. Fields marked @State survive recreation, so a restored list is shown without a new
 * request. Favorite changes arrive as events from the application's relay and update the listed
 * entries.
 */
package com.norvivex.recipe.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvivex.recipe.AppConstants;
import com.norvivex.recipe.R;
import com.norvivex.recipe.RecipeApplication;
import com.norvivex.recipe.RecipeDetailActivity;
import com.norvivex.recipe.adapter.RecipeAdapter;
import com.norvivex.recipe.event.RecipeWrapper;
import com.norvivex.recipe.model.Recipe;
import com.norvivex.recipe.network.ApiClient;
import com.norvivex.recipe.permission.AppHelper;
import com.norvivex.recipe.storage.FavoritesDatabase;
import com.evernote.android.state.State;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RecipeListFragment extends Fragment {

    /**
     * Key for the category id in the fragment arguments; read in onCreateView.
     */
    public static String categoryArgKey = "TAG_CATEGORY";

    private OnRecipeClickListener listener;
    private View rootView;
    private View progressView;
    private View notFoundView;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private RecipeAdapter adapter;
    private Snackbar snackbar;
    /**
     * Holds a network request from enqueue until onResponse sets it to null; onResume treats null
     * as "no request pending".
     */
    private Call<List<Recipe>> recipesCall;
    private FavoritesDatabase favoriteStore;
    private Disposable subscription;

    /**
     * A Handler created without a Looper posts to the Looper of the thread that constructs the
     * fragment; it is used to defer adapter changes.
     */
    Handler handler = new Handler();

    /**
     * Pages are numbered from 1, and a page-1 result replaces the list instead of appending to it.
     */
    @State
    int mPageNumber = 1;

    /**
     * Set when a favorites page comes back empty or a response has no body. While true, load-more
     * requests are ignored until a swipe refresh resets it.
     */
    @State
    boolean mAllItemsLoaded = false;

    @State
    ArrayList<Recipe> mRecipes = new ArrayList<>();

    /**
     * Stays -1 until the arguments supply a category; it also picks the favorites mode checked in
     * loadRecipes.
     */
    @State
    int mCategoryId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This subscription stays open for the fragment's lifetime, and the matching
        // subscription.dispose() call is in onDestroy().
        subscription = ((RecipeApplication) getActivity().getApplication()).getEventRelay()
                .observe().subscribe(eventObserver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_recipe_list, container, false);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Bundle.getInt returns 0 for a missing key, so arguments without this key request
            // category 0.
            mCategoryId = bundle.getInt(categoryArgKey);
        }
        favoriteStore = new FavoritesDatabase(getContext());
        progressView = rootView.findViewById(R.id.lyt_progress);
        notFoundView = rootView.findViewById(R.id.lyt_not_found);
        // The order matters: setupRecyclerView creates the adapter that setupLoadMore uses, and
        // loadRecipes needs the swipe layout and progress view set up first.
        setupRecyclerView(container);
        setupSwipeRefresh();
        setupLoadMore();
        // A restored or re-attached list keeps the pages it holds.
        if (mRecipes.isEmpty()) loadRecipes();
        return rootView;
    }

    private void setupSwipeRefresh() {
        swipeRefresh = rootView.findViewById(R.id.swiperefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The old items stay on screen until the page-1 result arrives and clears them.
                mPageNumber = 1;
                mAllItemsLoaded = false;
                loadRecipes();
            }
        });
    }

    private void setupRecyclerView(ViewGroup viewGroup) {
        recyclerView = rootView.findViewById(R.id.recycler);
        // When the fragment is a ViewPager page, the root view is rotated by the value in the
        // rtl_rotation resource.
        if (viewGroup instanceof ViewPager) {
            rootView.setRotationY(getResources().getInteger(R.integer.rtl_rotation));
        }
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), AppHelper.getSpanCount(getActivity())));
        // The adapter receives mRecipes itself, so changes to mRecipes appear after
        // notifyDataSetChanged.
        adapter = new RecipeAdapter(recyclerView, mRecipes, getContext());
        recyclerView.setAdapter(adapter);

        adapter.setRecipeClickListener(new RecipeAdapter.OnRecipeClickListener() {
            @Override
            public void onRecipeClick(View view, Recipe recipe) {
                RecipeDetailActivity.start((AppCompatActivity) getActivity(), recipe);
            }
        });

        // Favorite clicks are forwarded to the host activity
        adapter.setFavoriteClickListener(new RecipeAdapter.OnRecipeClickListener() {
            @Override
            public void onRecipeClick(View v, Recipe recipe) {
                if (listener != null) {
                    listener.onRecipeClick(v, recipe);
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnRecipeClickListener) {
            listener = (OnRecipeClickListener) context;
        } else {
            throw new IllegalArgumentException("Activity should implement OnRecipeClickListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDestroyView() {
        if (snackbar != null) {
            snackbar.dismiss();
        }
        // Cancelling makes Retrofit call onFailure with a cancelled call, which loadRecipes
        // ignores without showing a snackbar.
        if (recipesCall != null && recipesCall.isExecuted()) {
            recipesCall.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        subscription.dispose();
    }

    @Override
    public void onResume() {
        super.onResume();
        // When no request is pending, the grid and the empty view are redrawn from mRecipes as
        // they now stand.
        if (recipesCall == null) {
            adapter.notifyDataSetChanged();
            updateViewState();
        }
    }

    private void setupLoadMore() {
        adapter.setLoadMoreListener(new RecipeAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore(int current_page) {
                if (!mAllItemsLoaded) {
                    // The loading row is posted so the adapter is not changed inside the
                    // RecyclerView callback that triggered onLoadMore.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.addLoadingItem();
                        }
                    });
                    // The page advances before the request, so after page 1 the next call asks for
                    // page 2.
                    mPageNumber++;
                    loadRecipes();
                }
            }
        });
    }

    // Category -2 pages through the locally stored favorites, -1 loads all recipes
    private void loadRecipes() {
        if (snackbar != null) {
            snackbar.dismiss();
        }
        // Favorites are read synchronously from the local store. An empty page ends paging.
        if (mCategoryId == -2) {
            // Favorites are read synchronously, so page 1 can clear the list right away without
            // leaving the screen blank while waiting.
            if (mPageNumber == 1) {
                mRecipes.clear();
            }
            swipeRefresh.setRefreshing(false);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.removeLoadingItems();
                }
            });
            // Reads one page of AppConstants.pageSize favorites; page 3 covers the third block of
            // that size.
            List<Recipe> recipes = favoriteStore.getPage(mPageNumber, AppConstants.pageSize);
            if (recipes.size() > 0) {
                mRecipes.addAll(recipes);
            } else {
                mAllItemsLoaded = true;
            }
            updateViewState();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        } else {
            // Only the first page shows the full-screen progress view; later pages show the
            // loading row added in setupLoadMore.
            if (mPageNumber == 1) {
                progressView.setVisibility(View.VISIBLE);
            }

            if (mCategoryId == -1) {
                recipesCall = ApiClient.createApi(getContext()).getRecipes(mPageNumber, AppConstants.pageSize);
            } else {
                recipesCall = ApiClient.createApi(getContext()).getRecipesByCategory(mPageNumber, AppConstants.pageSize, mCategoryId);
            }

            recipesCall.enqueue(new Callback<List<Recipe>>() {
                @Override
                public void onResponse(Call<List<Recipe>> call, Response<List<Recipe>> response) {
                    swipeRefresh.setRefreshing(false);
                    adapter.removeLoadingItems();
                    List<Recipe> recipes = response.body();
                    if (recipes != null) {
                        // Clearing waits for the response, so a refresh keeps the old list visible
                        // until new data arrives.
                        if (mPageNumber == 1) {
                            mRecipes.clear();
                        }
                        for (Recipe recipe : recipes) {
                            // The fav flag comes from the local store rather than the server, and
                            // stored favorites are rewritten with the fresh server data.
                            recipe.fav = favoriteStore.isFavorite(recipe.id) ? 1 : 0;
                            if (recipe.fav == 1) {
                                favoriteStore.updateFavorite(recipe.id, recipe);
                            }
                            mRecipes.add(recipe);
                        }
                    } else {
                        // Retrofit gives a null body for an unsuccessful HTTP status; here that
                        // stops paging until the next refresh.
                        mAllItemsLoaded = true;
                    }
                    updateViewState();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                    // Setting this to null marks the request as done, which lets onResume redraw
                    // the list.
                    recipesCall = null;
                }

                @Override
                public void onFailure(Call<List<Recipe>> call, Throwable t) {
                    t.printStackTrace();
                    swipeRefresh.setRefreshing(false);
                    adapter.removeLoadingItems();
                    // A call cancelled in onDestroyView() fails silently. Any other failure shows a retry
                    // snackbar, with a different message depending on connectivity.
                    if (call != null && !call.isCanceled()) {
                        Log.e("onFailure", String.valueOf(t.getMessage()));
                        if (AppHelper.isOnline(getActivity())) {
                            showError(getString(R.string.refresh_failed));
                        } else {
                            showError(getString(R.string.no_internet));
                        }
                    }
                }
            });
        }
    }

    /**
     * An empty list shows the not-found view in place of the grid; the refresh and progress
     * indicators are always turned off.
     */
    private void updateViewState() {
        swipeRefresh.setRefreshing(false);
        progressView.setVisibility(View.GONE);
        if (mRecipes.size() == 0) {
            notFoundView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            notFoundView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    private void showError(String message) {
        updateViewState();
        // An indefinite snackbar stays until the next loadRecipes call or onDestroyView dismisses
        // it.
        snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.retry, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadRecipes();
            }
        });
        snackbar.show();
    }

    /**
     * In favorites mode the recipe is added to or removed from the adapter's list. The removal
     * matches by id, so a copy from the detail screen removes the listed recipe too. In other
     * modes, every entry with the same id takes the new fav value.
     */
    public void onRecipeFavoriteChanged(Recipe recipe) {
        if(adapter != null) {
            if(mCategoryId == -2) {
                if (recipe.fav == 0) {
                    // The loop runs backwards so that removing an entry does not shift entries
                    // still to be checked; with ids [5, 7, 5] and id 5 removed, indices 2 and 0
                    // are dropped.
                    for (int i = mRecipes.size() - 1; i >= 0; i--) {
                        if (mRecipes.get(i) != null && mRecipes.get(i).id == recipe.id) {
                            mRecipes.remove(i);
                        }
                    }
                } else {
                    // The newly favorited recipe is appended at the end of the adapter's list.
                    adapter.getRecipes().add(recipe);
                }
            } else {
                for (Recipe rec : mRecipes) {
                    if (rec.id == recipe.id) {
                        rec.fav = recipe.fav;
                    }
                }
            }
            // Events can arrive while the fragment is detached, because the subscription lasts
            // until onDestroy; the UI is redrawn only while the fragment is added.
            if(isAdded()) {
                adapter.notifyDataSetChanged();
                updateViewState();
            }
        }
  }

    private Consumer<Object> eventObserver = new Consumer<Object>() {
        @Override
        public void accept(Object event) throws Exception {
            // The relay may carry other event types; only RecipeWrapper events are handled, and
            // the rest are ignored.
            if(event instanceof RecipeWrapper) {
                Log.d("RXJAVA", "Event Type Update Recipe Received");
                RecipeWrapper recipeWrapper = (RecipeWrapper) event;
                onRecipeFavoriteChanged(recipeWrapper.getRecipe());
            }
        }
    };

    /**
     * The host activity implements this, and onAttach rejects hosts that do not; it receives
     * favorite-button clicks from the grid.
     */
    public interface OnRecipeClickListener {
        void onRecipeClick(View v, Recipe recipe);
    }

}
