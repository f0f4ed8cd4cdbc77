/*
 * Keeps recent search queries and the comment author's name and email in the private MAIN_PREF
 * preferences file. Search history is one JSON string of a SuggestionList, read back and rewritten
 * whole on each save. Author values are plain strings that read as empty until set.
 */
package com.norvivex.recipe.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.norvivex.recipe.adapter.SuggestionAdapter;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class AppPreferences {

    private SharedPreferences prefs;

    public AppPreferences(Context context){
        prefs = context.getSharedPreferences("MAIN_PREF", Context.MODE_PRIVATE);
    }

    public void saveSearchQuery(String queryStr)
    {
        SuggestionAdapter.SuggestionList suggestionList = new SuggestionAdapter.SuggestionList(getSearchHistory());
        // Moving a repeat to the end, then dropping index 0 once past five, keeps the five most
        // recent distinct queries, oldest first. Saving f to [a,b,c,d,e] gives [b,c,d,e,f], and
        // saving b to [a,b,c] gives [a,c,b].
        if(suggestionList.items.contains(queryStr)) {
            suggestionList.items.remove(queryStr);
        }

        suggestionList.items.add(queryStr);

        if(suggestionList.items.size()>5) {
            suggestionList.items.remove(0);
        }

        Gson gson = new Gson();
        String json = gson.toJson(suggestionList, SuggestionAdapter.SuggestionList.class);
        prefs.edit().putString("SEARCH_HISTORY_KEY", json).apply();
    }

    public List<String> getSearchHistory(){
        String json = prefs.getString("SEARCH_HISTORY_KEY","");
        // With nothing stored yet, an empty list is returned instead of parsing.
        if(json.equals("")){
            return new ArrayList<>();
        }
        Gson gson = new Gson();
        SuggestionAdapter.SuggestionList history = gson.fromJson(json, SuggestionAdapter.SuggestionList.class);
        return history.items;
    }

    public String getAuthorEmail(){
        return prefs.getString("AuthorEmail","");
    }

    public String getAuthorName(){
        return prefs.getString("AuthorName","");
    }

    public void setAuthorEmail( String email){
        prefs.edit().putString("AuthorEmail", email).apply();
    }

    public void setAuthorName( String name){
        prefs.edit().putString("AuthorName", name).apply();
    }
}
