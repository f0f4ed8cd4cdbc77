/*
 * Shows saved search queries from AppPreferences with the stored order reversed. A tap on a row
 * gives the listener the query text and its bind-time position. addSuggestion only saves a query;
 * the visible list changes only when reloadSuggestions reads the history again, reverses it and
 * refreshes the whole list. SuggestionList wraps a string list in a Serializable holder.
 */
package com.norvivex.recipe.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvivex.recipe.R;
import com.norvivex.recipe.storage.AppPreferences;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SuggestionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The store that both reads and writes the search history.
     */
    private final AppPreferences repository;
    private List<String> suggestions = new ArrayList<>();

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createSuggestionHolder is the only source of holders.
        bindSuggestion((SuggestionViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSuggestionHolder(parent, viewType);
    }

    public SuggestionAdapter(Context context) {
        repository = new AppPreferences(context);
        suggestions = repository.getSearchHistory();
        // Reverses in place the list that getSearchHistory returned, e.g. [a, b, c] becomes [a, b,
        // c] reversed to [c, b, a].
        Collections.reverse(suggestions);
    }

    public interface OnSuggestionClickListener {
        void onSuggestionClick(View view, String name, int position);
    }

    private OnSuggestionClickListener clickListener;

    public void setClickListener(OnSuggestionClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public SuggestionViewHolder createSuggestionHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_row_suggestion, parent, false);
        return new SuggestionViewHolder(view);
    }

    public void bindSuggestion(final SuggestionViewHolder holder, final int position) {
        // The text and position are captured for this bind's click handler.
        final String suggestion = suggestions.get(position);
        holder.title.setText(suggestion);

        holder.parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Needs setClickListener to have been called first, since there is no null check.
                clickListener.onSuggestionClick(view, suggestion, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return suggestions.size();
    }

    public void reloadSuggestions() {
        suggestions = repository.getSearchHistory();
        // Applies the same reversal as the constructor so the display order stays the same.
        Collections.reverse(suggestions);
        // Redraws every row, because the list may have changed anywhere.
        notifyDataSetChanged();
    }

    public void addSuggestion(String suggestion) {
        // Saves the query without refreshing the rows; call reloadSuggestions to show it.
        repository.saveSearchQuery(suggestion);
    }

    class SuggestionViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        LinearLayout parentLayout;

        SuggestionViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            parentLayout = itemView.findViewById(R.id.lyt_parent);
        }
    }

    public static class SuggestionList implements Serializable {
        public List<String> items = new ArrayList<>();

        /**
         * Keeps the given list as it is, without copying it.
         */
        public SuggestionList(List<String> items) {
            this.items = items;
        }
    }
}
