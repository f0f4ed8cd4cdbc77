/*
 * Checks the app's Firebase-facing code under Robolectric. A data push must become a notification
 * whose tap opens the recipe carried in the push, or the splash screen when there is none. A token
 * refresh must subscribe to the "recipe" topic, and screen and recipe events must reach
 * FirebaseAnalytics. recipe(n) is inherited from SiteTest.
 */
package com.norvivex.recipe;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.norvivex.recipe.fcm.FireBaseInstanceIDService;
import com.norvivex.recipe.fcm.RecipeFireBaseMessagingService;
import com.norvivex.recipe.model.Recipe;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class FirebaseTest extends SiteTest {

    @Test
    public void pushShowsNotificationOpeningTheRecipeOrElseSplash() {
        RecipeFireBaseMessagingService service = Robolectric.buildService(RecipeFireBaseMessagingService.class).create().get();
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Map<String, String> data = new HashMap<>();
        data.put("title", "New recipe");
        data.put("body", "Try it");
        // The recipe travels as a JSON string inside the message data, as the service receives it.
        data.put("recipe", new Gson().toJson(recipe(7)));
        service.onMessageReceived(new RemoteMessage(data));
        // The notification the first push just posted.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("New recipe", shadowOf(notification).getContentTitle());
        assertEquals("Try it", shadowOf(notification).getContentText());
        // The saved Intent inside the PendingIntent shows where a tap would lead.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(RecipeDetailActivity.class.getName(), intent.getComponent().getClassName());
        // The name shows that the pushed recipe survived the trip through JSON and the intent
        // extra.
        assertEquals("Recipe 7", ((Recipe) intent.getSerializableExtra("key_recipe")).getName());

        // Clearing first makes the next get(0) the notification from the push without a recipe.
        manager.cancelAll();
        data.remove("recipe");
        service.onMessageReceived(new RemoteMessage(data));
        intent = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void tokenRefreshSubscribesToRecipeTopic() {
        Robolectric.buildService(FireBaseInstanceIDService.class).create().get().onTokenRefresh();
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("recipe"));
    }

    @Test
    public void analyticsGetScreenAndRecipeEvent() {
        RecipeApplication app = (RecipeApplication) RuntimeEnvironment.getApplication();
        // A null activity: only the screen name that reaches analytics is checked.
        app.trackScreen("Tracked screen", null);
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(app);
        assertEquals("Tracked screen", analytics.getCurrentScreen());
        app.logRecipeEvent("FAVORITES", "Soup", "7");
        List<Pair<String, Bundle>> events = analytics.getLoggedEvents();
        // The last event, the one logRecipeEvent just logged.
        Pair<String, Bundle> event = events.get(events.size() - 1);
        assertEquals("FAVORITES", event.first);
        assertEquals("7", event.second.getString("item_id"));
        assertEquals("Soup", event.second.getString("item_name"));
        // content_type is not among the arguments, so it must be fixed by logRecipeEvent.
        assertEquals("Recipe", event.second.getString("content_type"));
    }
}
