/*
 * Subscribes the app to the recipe push topic whenever Firebase issues a new instance token.
 */
package com.norvivex.recipe.fcm;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;

public class FireBaseInstanceIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        // The subscription is renewed on each token refresh, and the new token is only logged.
        FirebaseMessaging.getInstance().subscribeToTopic("recipe");
        Log.d("FireBaseIIDService", "Refreshed token: " + refreshedToken);
    }
}
