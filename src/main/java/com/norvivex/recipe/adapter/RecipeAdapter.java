/*
 * Paged recipe list in which a null entry marks a loading spinner row. Each recipe row shows the
 * name, a Picasso image and a favourite button whose icon follows recipe.fav. Taps on the button
 * and on the content area go to two separate listeners. The constructor attaches a scroll listener
 * that calls onLoadMore with a page number when the last row becomes visible and no load is
 * running. addLoadingItem and removeLoadingItems add and remove the spinner row, and
 * removeLoadingItems also clears the isLoading flag.
 */
package com.norvivex.recipe.adapter;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvivex.recipe.AppConstants;
import com.norvivex.recipe.R;
import com.norvivex.recipe.model.Recipe;
import com.norvivex.recipe.permission.AppHelper;
import com.squareup.picasso.Picasso;

import java.util.List;

public class RecipeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * These view types must agree with getItemViewType and onCreateViewHolder.
     */
    private final int viewTypeLoading = 0;
    private final int viewTypeItem = 1;

    private OnLoadMoreListener loadMoreListener;
    private OnRecipeClickListener recipeClickListener;
    /**
     * Receives the favourite button itself as the view, e.g. BaseActivity's toggling listener.
     */
    private OnRecipeClickListener favoriteClickListener;

    private Context context;
    /**
     * Holds the caller's list, which getRecipes also exposes, so both sides see the same entries.
     */
    private List<Recipe> recipes = null;
    /**
     * Starts false, and is set after each onLoadMore call so that paging happens once per load.
     */
    private boolean isLoading;

    @Override
    public int getItemViewType(int position) {
        // Null entries become spinner rows.
        return recipes.get(position) != null ? viewTypeItem : viewTypeLoading;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, e.g. row 3 has id 3.
        return position;
    }

    public RecipeAdapter(RecyclerView recyclerView, List<Recipe> entities, Context context) {
        this.recipes = entities;
        this.context = context;

        // The RecyclerView must already have its layout manager, otherwise no paging listener is
        // attached.
        attachScrollListener(recyclerView);
    }

    public void setRecipeClickListener(OnRecipeClickListener recipeClickListener){
        this.recipeClickListener = recipeClickListener;
    }

    public void setFavoriteClickListener(OnRecipeClickListener favoriteClickListener){
        this.favoriteClickListener = favoriteClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder viewHolder;
        if (viewType == viewTypeItem) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_row_recipe, parent, false);
            viewHolder = new RecipeViewHolder(view);
        } else if (viewType == viewTypeLoading) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_row_loading, parent, false);
            viewHolder = new LoadingViewHolder(view);
        } else {
            // Unreachable while getItemViewType only returns the two types above.
            throw new IllegalArgumentException("Unknown view type.");
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof RecipeViewHolder) {
            final RecipeViewHolder recipeView = (RecipeViewHolder) holder;
            final Recipe recipe = recipes.get(position);

            recipeView.title.setText(recipe.getName());

            // 0 shows the outline icon; any other value shows the filled icon.
            if(recipe.fav==0)
                recipeView.favButton.setImageResource(R.drawable.ic_favorite_border_black_48dp);
            else
                recipeView.favButton.setImageResource(R.drawable.ic_favorite_black_48dp);

            // Each bind sets a new listener that captures this row's recipe, so a reused holder
            // reports the recipe it shows now.
            recipeView.favButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap does nothing if no favourite listener has been set.
                    if (favoriteClickListener != null)
                        favoriteClickListener.onRecipeClick(v, recipe);
                }
            });
            
            // The placeholder is shown while the image loads and again if loading fails.
            Picasso.with(context.getApplicationContext())
                    .load(AppHelper.toImageUrl(recipe.image))
                    .placeholder(R.drawable.image_placeholder)
                    .error(R.drawable.image_placeholder)
                    .into(recipeView.image);

            // Tapping the content area is separate from the favourite button and goes to the
            // recipe listener.
            recipeView.contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (recipeClickListener != null)
                        recipeClickListener.onRecipeClick(v, recipe);
                }
            });

        } else {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    @Override
    public int getItemCount() {
        return recipes.size();
    }

    /**
     * Returns the live list rather than a copy.
     */
    public List<Recipe> getRecipes() {
        return recipes;
    }

    public void removeLoadingItems() {
        isLoading = false;
        // Deletes null entries in place. It sends no change notification.
        for (int i = 0; i < getItemCount(); i++) {
            if (recipes.get(i) == null) {
                recipes.remove(i);
            }
        }
    }

    public void addLoadingItem() {
        // An empty list gets no spinner row.
        if(getItemCount()==0) return;
        recipes.add(null);
        // The spinner goes at the old size, e.g. 10 recipes puts it at index 10.
        notifyItemInserted(getItemCount() - 1);
    }

    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    private void attachScrollListener(RecyclerView recyclerView) {
        // Only a LinearLayoutManager or one of its subclasses gets paging.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                    // True only when the last row is visible and isLoading is false.
                    boolean shouldLoad = !isLoading && lastVisibleItem == getItemCount() - 1;

                    if (!shouldLoad || loadMoreListener == null) return;

                    // Integer division by pageSize (5): 15 rows gives page 3, and 17 rows also
                    // gives 3.
                    int current_page = getItemCount() / AppConstants.pageSize;
                    loadMoreListener.onLoadMore(current_page);
                    isLoading = true;
                }
            });
        }
    }

    public interface OnRecipeClickListener {
        void onRecipeClick(View view, Recipe recipe);
    }

    /**
     * Holds the title, favourite button, image and tappable content area of one recipe row.
     */
    public class RecipeViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        FloatingActionButton favButton;
        ImageView image;
        FrameLayout contentLayout;

        RecipeViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            favButton = itemView.findViewById(R.id.fab_inner);
            image = itemView.findViewById(R.id.image);
            contentLayout = itemView.findViewById(R.id.lyt_content);
        }
    }

    public static class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressBar1);
        }
    }

    public interface OnLoadMoreListener {
        void onLoadMore(int current_page);
    }
}
