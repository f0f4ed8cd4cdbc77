/*
 * Paged comment list in which a null entry stands for a "loading" row. When a scroll shows the
 * last row and no load is running, the scroll listener calls onLoadMore with a page number and
 * sets isLoading. addLoadingItem appends the null row, and removeLoadingItems drops null rows and
 * clears isLoading so that the next scroll to the bottom can ask for another page. The comment
 * list is shared with whoever passed it in.
 */
package com.norvivex.recipe.adapter;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvivex.recipe.AppConstants;
import com.norvivex.recipe.R;
import com.norvivex.recipe.model.Comment;
import com.norvivex.recipe.permission.AppHelper;

import java.util.ArrayList;
import java.util.List;

public class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * These view types must agree with getItemViewType and onCreateViewHolder.
     */
    private final int viewTypeLoading = 0;
    private final int viewTypeItem = 1;
    private OnLoadMoreListener loadMoreListener;
    private List<Comment> comments = new ArrayList<>();
    /**
     * Blocks repeat onLoadMore calls until removeLoadingItems resets it.
     */
    private boolean isLoading = false;


    @Override
    public int getItemViewType(int position) {
        // Null means the loading spinner row; anything else is a comment row.
        return comments.get(position) != null ? viewTypeItem : viewTypeLoading;
    }

    public CommentAdapter(List<Comment> comments) {
        // Stores the caller's list itself, so changes either side makes are seen by both.
        this.comments = comments;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder viewHolder;
        if (viewType == viewTypeItem) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_row_comment, parent, false);
            viewHolder = new CommentViewHolder(view);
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
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof CommentViewHolder) {
            CommentViewHolder commentViewHolder = (CommentViewHolder) holder;
            final Comment cur = comments.get(position);
            // The icon shows the author's first letter, so author_name must be non-empty.
            commentViewHolder.txtIcon.setText(String.valueOf(cur.author_name.charAt(0)));
            commentViewHolder.name.setText(cur.author_name);
            commentViewHolder.date.setText(AppHelper.formatDate(cur.date_gmt));
            // Any status other than "approved", including null, shows the moderation label.
            commentViewHolder.moderation.setVisibility("approved".equals(cur.status) ? View.GONE : View.VISIBLE);
            commentViewHolder.comment.setText(AppHelper.formatText(cur.getComment()));
            
        } else {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    public void removeLoadingItems() {
        isLoading = false;
        // Removes null entries in place and clears the flag. It sends no change notification.
        for (int i = 0; i < getItemCount(); i++) {
            if (comments.get(i) == null) {
                comments.remove(i);
            }
        }
    }

    public void addLoadingItem() {
        // An empty list gets no spinner row, so the spinner never appears by itself.
        if(getItemCount()==0) return;
        comments.add(null);
        // The new row sits at the old size, e.g. 10 comments puts the null at index 10.
        notifyItemInserted(getItemCount() - 1);
    }

    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public void attachScrollListener(RecyclerView recyclerView) {
        // Paging only works with a LinearLayoutManager or a subclass; otherwise no listener is
        // added.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                    // Loads only when the last adapter position is visible, e.g. position 9 of 10
                    // rows.
                    boolean shouldLoad = !isLoading && lastVisibleItem == getItemCount() - 1;

                    if (!shouldLoad || loadMoreListener == null) return;

                    // Integer division by pageSize (5): 10 rows gives page 2, and 12 rows also
                    // gives 2.
                    int current_page = getItemCount() / AppConstants.pageSize;
                    loadMoreListener.onLoadMore(current_page);
                    // The flag is set after the listener returns.
                    isLoading = true;
                }
            });
        }
    }

    class CommentViewHolder extends RecyclerView.ViewHolder {
        TextView txtIcon, name, date, moderation, comment;

        CommentViewHolder(View itemView) {
            super(itemView);
            txtIcon = itemView.findViewById(R.id.txt_icon);
            name = itemView.findViewById(R.id.name);
            date = itemView.findViewById(R.id.date);
            moderation = itemView.findViewById(R.id.moderation);
            comment = itemView.findViewById(R.id.comment);
        }
    }

    public static class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressBar1);
        }
    }

    /**
     * Receives the page number computed from the current row count.
     */
    public interface OnLoadMoreListener {
        void onLoadMore(int current_page);
    }
}
