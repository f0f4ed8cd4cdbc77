// Stand-in for Firebase Analytics: keeps the screen and events it is given, sends nothing.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private String currentScreen;
    private final List<Pair<String, Bundle>> loggedEvents = new ArrayList<>();

    public static class Param {
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String CONTENT_TYPE = "content_type";
    }

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Ignores activity and classOverride and only stores the name, whereas Firebase Analytics
     * reports the screen for that activity.
     */
    public synchronized void setCurrentScreen(Activity activity, String screenName, String classOverride) {
        currentScreen = screenName;
        Log.d(TAG, "setCurrentScreen: " + screenName);
    }

    /**
     * Events stay in memory here, whereas Firebase uploads them.
     */
    public synchronized void logEvent(String name, Bundle params) {
        loggedEvents.add(new Pair<>(name, params));
        Log.d(TAG, "logEvent: " + name + " " + params);
    }

    public synchronized String getCurrentScreen() {
        return currentScreen;
    }

    public synchronized List<Pair<String, Bundle>> getLoggedEvents() {
        return new ArrayList<>(loggedEvents);
    }
}
