/*
 * Opens search from the main menu and checks the saved query history in four steps: it appears as
 * suggestions, tapping one searches, a typed query searches and pages, and the history kept
 * afterwards is checked at the end.
 */
package com.norvivex.recipe;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.norvivex.recipe.storage.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SearchTest extends SiteTest {

    @Test
    public void suggestionsAndTypedQuerySearchAndPage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppPreferences prefs = new AppPreferences(main);
        // q3 is saved twice; the second save moves it to the newest place instead of adding a
        // duplicate.
        for (String q : "q1 q2 q3 q4 q5 q6 q3".split(" ")) prefs.saveSearchQuery(q);
        // The search for q6 finds nothing, so tapping it shows the not-found view.
        route("wp-json/wp/v2/recipe?page=1&per_page=5&search=q6", new ArrayList<>());
        route("wp-json/wp/v2/recipe?page=1&per_page=5&search=soup", recipes(1, 5));
        route("wp-json/wp/v2/recipe?page=2&per_page=5&search=soup", recipes(6, 7));
        shadowOf(main).clickMenuItem(R.id.action_search);
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        RecyclerView suggestions = a.findViewById(R.id.suggestions);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < suggestions.getChildCount(); i++) {
            shown.add(((TextView) suggestions.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        // Five suggestions, newest first: q1 has dropped out, and the re-saved q3 leads.
        assertEquals(Arrays.asList("q3", "q6", "q5", "q4", "q2"), shown);
        // Row 1 is q6.
        suggestions.getChildAt(1).performClick();
        View notFound = a.findViewById(R.id.lyt_not_found);
        waitFor(() -> notFound.getVisibility() == View.VISIBLE);

        EditText query = a.findViewById(R.id.search_query);
        query.setText("soup");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView results = a.findViewById(R.id.recycler);
        // Page 1 of the soup search fills five rows and hides the not-found view.
        waitFor(() -> results.getAdapter().getItemCount() == 5);
        assertEquals(View.GONE, notFound.getVisibility());
        // Reaching the fifth row asks for page 2, adding recipes 6 and 7.
        results.scrollToPosition(4);
        waitFor(() -> results.getAdapter().getItemCount() == 7);
        // Oldest first, capped at five: searching q6 moves it to the end, and soup pushes out q2.
        assertEquals(Arrays.asList("q4", "q5", "q3", "q6", "soup"), prefs.getSearchHistory());
    }
}
