/*
 * Drives the recipe detail, gallery and comments screens through Robolectric against the mock
 * site. The first test opens a detail screen from a list card, toggles its favourite, moves
 * through the gallery, and checks that only an OK result from the comments screen reloads the
 * recipe. The second test gives the comments screen some comments through its intent and checks
 * that paging stops after an empty page. It then walks the post dialog through its field checks, a
 * failed post and a successful one.
 */
package com.norvivex.recipe;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.norvivex.recipe.model.Comment;
import com.norvivex.recipe.model.Recipe;
import com.norvivex.recipe.storage.FavoritesDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecipeDetailTest extends SiteTest {

    @Test
    public void cardOpensDetailWithFavouriteGalleryAndReloadAfterComment() throws Exception {
        // Only one recipe is listed, and recipe/1 is not routed, so the detail screen's own fetch
        // gets a 404.
        route("wp-json/wp/v2/recipe?page=1&per_page=5", recipes(1, 1));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView cards = main.findViewById(R.id.recycler);
        waitFor(() -> cards.getChildCount() > 0);
        cards.getChildAt(0).findViewById(R.id.lyt_content).performClick();
        // The intent that the card click started is replayed to build the detail screen, which
        // then shows the recipe copy passed from the list.
        RecipeDetailActivity a = Robolectric.buildActivity(RecipeDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        Toolbar bar = a.findViewById(R.id.toolbar);
        assertEquals("How to make 1", ((TextView) a.findViewById(R.id.recipe_description)).getText().toString().trim());
        assertEquals("Recipe 1", FirebaseAnalytics.getInstance(a).getCurrentScreen());
        settle(); // recipe/1 is a 404: the given copy stays
        assertEquals("Recipe 1", bar.getTitle().toString());

        // Each click flips the stored favourite; a new FavoritesDatabase is opened for each check
        // to read what was saved.
        View fab = a.findViewById(R.id.fab_favorite);
        fab.performClick();
        assertTrue(new FavoritesDatabase(a).isFavorite(1));
        fab.performClick();
        assertFalse(new FavoritesDatabase(a).isFavorite(1));

        RecyclerView images = a.findViewById(R.id.images);
        // Clicking the second image must open the gallery on index 1; the thumbnail click below
        // moves it back to 0.
        images.getChildAt(1).findViewById(R.id.clickableView).performClick();
        GalleryActivity g = Robolectric.buildActivity(GalleryActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        ViewPager pager = g.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        ((RecyclerView) g.findViewById(R.id.thumbnails)).getChildAt(0).findViewById(R.id.fl).performClick();
        assertEquals(0, pager.getCurrentItem());

        a.findViewById(R.id.comments_button).performClick();
        Intent comments = shadowOf(a).getNextStartedActivity();
        assertEquals(CommentsActivity.class.getName(), comments.getComponent().getClassName());
        // The comments screen receives the recipe id and its comments as extras.
        assertEquals(1, comments.getIntExtra("recipe_id", 0));
        assertTrue(comments.hasExtra("recipe_comments"));
        Recipe fresh = recipe(1);
        fresh.setName("Fresh");
        // The renamed copy is routed only now, so a reload shows up as the toolbar title changing
        // to Fresh.
        route("wp-json/wp/v2/recipe/1", fresh);
        // A cancelled result must not reload: the title is still Recipe 1 after settle.
        shadowOf(a).receiveResult(comments, Activity.RESULT_CANCELED, null);
        settle();
        assertEquals("Recipe 1", bar.getTitle().toString());
        shadowOf(a).receiveResult(comments, Activity.RESULT_OK, null);
        waitFor(() -> "Fresh".equals(bar.getTitle().toString()));
    }

    /**
     * Returns each field's error text in order, or null where there is none. Errors are cleared
     * before the click, so a leftover from the last attempt can't pass for a new one.
     */
    private static List<String> submit(View post, EditText... fields) {
        for (EditText f : fields) f.setError(null); // as typing would
        post.performClick();
        List<String> errors = new ArrayList<>();
        for (EditText f : fields) errors.add(f.getError() == null ? null : f.getError().toString());
        return errors;
    }

    @Test
    public void commentsPageExcludingGivenOnesAndPostNewOne() throws Exception {
        List<Comment> page = new ArrayList<>();
        // Site page 1 holds comments 12 to 16, a full page of five.
        for (int id = 12; id < 17; id++) page.add(comment(id, "approved"));
        // The query must carry the ids of the given comments, comma-joined and encoded as %2C.
        route("wp-json/wp/v2/comments?post=7&page=1&per_page=5&exclude=4%2C9", page);
        route("wp-json/wp/v2/comments?post=7&page=2&per_page=5&exclude=4%2C9", new ArrayList<>());
        Intent intent = new Intent().putExtra("recipe_id", 7)
                .putExtra("recipe_comments", new ArrayList<>(Arrays.asList(comment(4, "approved"), comment(9, "hold"))));
        CommentsActivity a = Robolectric.buildActivity(CommentsActivity.class, intent).setup().get();
        RecyclerView list = a.findViewById(R.id.comments);
        // 2 given comments + 5 from page 1 = 7 rows.
        waitFor(() -> list.getAdapter().getItemCount() == 7);
        // Reaching the last row asks for page 2, which is empty.
        list.scrollToPosition(6);
        waitFor(() -> server.getRequestCount() == 2);
        // Scrolling back and forth after the empty page must not ask again, so the count stays at
        // 2.
        list.scrollToPosition(0);
        settle();
        list.scrollToPosition(6);
        settle();
        list.scrollToPosition(0);
        settle();
        assertEquals(2, server.getRequestCount());
        // Given comment 4 is approved and hides the moderation marker; comment 9 is on hold and
        // shows it.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.moderation).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.moderation).getVisibility());

        AlertDialog d = dialog(a);
        View post = d.getButton(AlertDialog.BUTTON_POSITIVE);
        EditText name = d.findViewById(R.id.author_name), email = d.findViewById(R.id.author_email),
                text = d.findViewById(R.id.content);
        // Only the first failing field gets an error, even though email and content are also
        // empty.
        assertEquals(Arrays.asList("Required", null, null), submit(post, name, email, text));
        name.setText("Ann");
        // ann@ is not accepted as an email.
        email.setText("ann@");
        assertEquals(Arrays.asList(null, "Required", null), submit(post, name, email, text));
        email.setText("ann@x.com");
        assertEquals(Arrays.asList(null, null, "Required"), submit(post, name, email, text));
        text.setText("Hi");
        // With no fields passed, this only clicks post; the POST path has no route yet, so the
        // site answers 404.
        submit(post); // the site answers 404
        settle();
        assertEquals(a.getString(R.string.comment_not_posted),
                ((TextView) a.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        // A failed post leaves the result at RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        // The first two recorded requests are the two comment pages, so the third is the post.
        server.takeRequest();
        server.takeRequest();
        RecordedRequest sent = server.takeRequest();
        assertEquals("POST", sent.getMethod());
        // Form-encoded fields arrive sorted by name, with @ encoded as %40.
        assertEquals("author_email=ann%40x.com&author_name=Ann&content=Hi", sent.getBody().readUtf8());

        // From here the POST is answered with comment 20, on hold.
        route("wp-json/wp/v2/comments?post=7", comment(20, "hold"));
        d = dialog(a);
        // Reopening the dialog refills the name and email from the last attempt, so only the
        // content needs typing.
        assertEquals("Ann", ((EditText) d.findViewById(R.id.author_name)).getText().toString());
        assertEquals("ann@x.com", ((EditText) d.findViewById(R.id.author_email)).getText().toString());
        ((EditText) d.findViewById(R.id.content)).setText("Hi");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The result turns OK first, but the new comment reaches the top of mComments only after
        // one more second of looper time.
        waitFor(() -> shadowOf(a).getResultCode() == Activity.RESULT_OK);
        assertEquals(4, a.mComments.get(0).id);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(20, a.mComments.get(0).id);
    }

    /**
     * Clicks post_comment, runs the main looper so the dialog shows, and returns the newest
     * dialog.
     */
    private static AlertDialog dialog(Activity a) {
        a.findViewById(R.id.post_comment).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
