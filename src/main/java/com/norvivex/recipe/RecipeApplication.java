/*
 * Process-wide Application that stores itself in instance during onCreate, so getInstance returns
 * null before then. onCreate also creates the EventRelay, sets up FirebaseAnalytics, and turns on
 * StateSaver for all activities and support fragments, which is what applies their @State fields.
 * trackScreen and logRecipeEvent send screen views and recipe events to Firebase Analytics.
 */
package com.norvivex.recipe;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.norvivex.recipe.event.EventRelay;
import com.evernote.android.state.StateSaver;
import com.google.firebase.analytics.FirebaseAnalytics;

public class RecipeApplication extends Application {
    private static RecipeApplication instance;

    private EventRelay eventRelay;

    private FirebaseAnalytics firebaseAnalytics;

    public static RecipeApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        eventRelay = new EventRelay();

        // Initialize firebase analytics.
        getFirebaseAnalytics();
        
        StateSaver.setEnabledForAllActivitiesAndSupportFragments(this, true);
    }

    public EventRelay getEventRelay() {
        return eventRelay;
    }

    /**
     * Lazy creation under the instance lock, so concurrent callers create at most one
     * FirebaseAnalytics.
     */
    public synchronized FirebaseAnalytics getFirebaseAnalytics() {
        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }
        return firebaseAnalytics;
    }

    public void trackScreen(String screenName, Activity activity) {
        getFirebaseAnalytics().setCurrentScreen(activity, screenName, null /* class override */);
    }

    public void logRecipeEvent(String eventName, String itemName, String itemId) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        // Every event gets the content type "Recipe" next to the given item id and name.
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Recipe");
        firebaseAnalytics.logEvent(eventName, bundle);
    }
}
