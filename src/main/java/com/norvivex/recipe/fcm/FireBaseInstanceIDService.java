package com.norvivex.recipe.fcm;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.a;

public class FireBaseInstanceIDService extends FirebaseInstanceIdService {
    @Override
    public void a() {
        String refreshedToken = FirebaseInstanceId.a().d();

        a.a().a("recipe");
        Log.d("FireBaseIIDService", "Refreshed token: " + refreshedToken);
    }
}
