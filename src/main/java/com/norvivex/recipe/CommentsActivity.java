/*
 * Shows the comments for one recipe in a paged grid and lets the user post a new comment. The
 * first comments come from the launching intent, and their ids are joined into mExclude so that
 * later server pages leave them out. The adapter's load-more callback raises mPageNumber and calls
 * loadComments. An empty or missing page sets mAllItemsLoaded and stops further requests, and a
 * failure lowers the page number again. A posted comment comes back through onCommentPosted and is
 * inserted at the top of mComments, followed by a refresh of the adapter built from that list.
 */
package com.norvivex.recipe;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.norvivex.recipe.adapter.CommentAdapter;
import com.norvivex.recipe.fragment.AddCommentDialogFragment;
import com.norvivex.recipe.model.Comment;
import com.norvivex.recipe.network.ApiClient;
import com.norvivex.recipe.permission.AppHelper;
import com.evernote.android.state.State;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CommentsActivity extends BaseActivity implements AddCommentDialogFragment.OnCommentPostedListener {
    private RecyclerView commentsList;
    private TextView emptyView;
    private View rootView = null;
    private Handler handler = new Handler();
    private CommentAdapter commentsAdapter;

    @State
    ArrayList<Comment> mComments = new ArrayList<>();
    @State
    int mRecipeId = 0;
    @State
    int mPageNumber = 0;
    @State
    boolean mAllItemsLoaded = false;
    /**
     * Comma-separated ids of the comments already shown, for example "5,9,12", sent with every
     * page request.
     */
    @State
    String mExclude = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);

        // A missing extra leaves mRecipeId at 0, and that value is still sent in requests.
        mRecipeId = getIntent().getIntExtra("recipe_id", 0);
        // Runs only on a fresh start, because after recreation the restored mComments and mExclude
        // already hold the intent comments, and adding them again would duplicate them.
        if (savedInstanceState == null && getIntent() != null && getIntent().hasExtra("recipe_comments")) {
            mComments.addAll((ArrayList<Comment>) getIntent().getSerializableExtra("recipe_comments"));

            for (Comment comment : mComments) {
                // A separator goes in only once mExclude is non-empty. For ids 5 then 9, the first
                // pass gives "" + "" + 5 = "5" and the second gives "5" + "," + 9 = "5,9".
                mExclude = mExclude + (TextUtils.isEmpty(mExclude) ? "" : ",") + comment.id;
            }
        }

        rootView = findViewById(android.R.id.content);
        emptyView = findViewById(R.id.emptyComments);
        commentsList = findViewById(R.id.comments);
        // Set layout manager.
        commentsList.setLayoutManager(new GridLayoutManager(this, AppHelper.getSpanCount(this)));
        commentsList.setHasFixedSize(true);
        commentsAdapter = new CommentAdapter(mComments);
        commentsAdapter.attachScrollListener(commentsList);
        setupPagination();
        commentsList.setAdapter(commentsAdapter);

        findViewById(R.id.post_comment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddCommentDialogFragment frag = new AddCommentDialogFragment();
                frag.show(getSupportFragmentManager(), "add_comment");
            }
        });

        setupToolbar();
    }

    /**
     * Wires the adapter's load-more callback to fetch the next page. It is set before the adapter
     * is attached to the list.
     */
    private void setupPagination() {
        commentsAdapter.setLoadMoreListener(new CommentAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore(int position) {
                // After an empty page has set mAllItemsLoaded, later callbacks do nothing.
                if (!mAllItemsLoaded) {
                    // Posted to the handler, so the loading row is added after the current
                    // callback returns, not inside it.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Show loading.
                            commentsAdapter.addLoadingItem();
                        }
                    });

                    // Raised before loadComments reads it, so with mPageNumber starting at 0 the
                    // first load-more asks for page 1.
                    mPageNumber++;
                    loadComments();
                }

            }
        });
    }

    /**
     * Asynchronously requests page mPageNumber of AppConstants.pageSize comments for mRecipeId,
     * leaving out the ids in mExclude. Retrofit runs these callbacks on the Android main thread.
     */
    private void loadComments() {
        ApiClient.createApi(getApplicationContext())
                .getComments(mRecipeId, mPageNumber, AppConstants.pageSize, mExclude).enqueue(new Callback<List<Comment>>() {
            @Override
            public void onResponse(Call<List<Comment>> call, Response<List<Comment>> response) {
                // Remove loading.
                commentsAdapter.removeLoadingItems();
                List<Comment> comments = response.body();
                // A null body, as Retrofit returns for an error status, counts as the end of the
                // data, just like an empty list does.
                if (comments != null && comments.size() > 0) {
                    mComments.addAll(comments);
                    if (mComments.size() == 0) {
                        showEmptyMessage(R.string.empty_comments);
                    } else {
                        emptyView.setVisibility(View.GONE);
                        commentsList.setVisibility(View.VISIBLE);
                    }
                } else {
                    mAllItemsLoaded = true;
                }

                // Notifies in both branches, so the list redraws without the removed loading row
                // even when no comments were added.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        commentsAdapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onFailure(Call<List<Comment>> call, Throwable t) {
                // Remove loading. The next scroll asks for the failed page again.
                commentsAdapter.removeLoadingItems();
                mPageNumber--;

                // A cancelled call shows no message.
                if (call != null && !call.isCanceled()) {
                    if (AppHelper.isOnline(CommentsActivity.this)) {
                        showEmptyMessage(R.string.failed_load_comments);
                    } else {
                        showEmptyMessage(R.string.no_internet);
                    }
                }
            }
        });
    }

    /**
     * Called by AddCommentDialogFragment with the form values, and posts the new comment for
     * mRecipeId.
     */
    @Override
    public void onCommentPosted(String email, String name, String content) {
        ApiClient.createApi(getApplicationContext())
                .postComment(mRecipeId, email, name, content).enqueue(new Callback<Comment>() {
            @Override
            public void onResponse(Call<Comment> call, Response<Comment> response) {
                Comment comment = response.body();
                if (comment != null) {
                    addCommentToTop(comment);
                    // RESULT_OK tells the screen that started this one that a comment was added.
                    setResult(RESULT_OK, new Intent());
                } else {
                    Snackbar.make(rootView, getString(R.string.comment_not_posted), Snackbar.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Comment> call, Throwable t) {
                if (call != null && !call.isCanceled()) {
                    if (AppHelper.isOnline(CommentsActivity.this)) {
                        Snackbar.make(rootView, getString(R.string.comment_not_posted), Snackbar.LENGTH_SHORT).show();
                    } else {
                        Snackbar.make(rootView, getString(R.string.no_internet), Snackbar.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    private void addCommentToTop(final Comment comment) {
        // Waits 1000 ms, then inserts at index 0 so the new comment shows first. The new Handler
        // is made on the main thread where this callback runs.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mComments.add(0, comment);
                commentsAdapter.notifyDataSetChanged();
            }
        }, 1000);
    }

    /**
     * Hides the list behind a message. A later page that brings comments switches the views back
     * in loadComments.
     */
    private void showEmptyMessage(int stringRes) {
        emptyView.setText(stringRes);
        emptyView.setVisibility(View.VISIBLE);
        commentsList.setVisibility(View.GONE);
    }
}
