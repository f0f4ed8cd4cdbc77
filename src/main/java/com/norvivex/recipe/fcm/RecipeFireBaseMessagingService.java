package com.norvivex.recipe.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.z;
import android.util.Log;

import com.norvivex.recipe.R;
import com.norvivex.recipe.RecipeDetailActivity;
import com.norvivex.recipe.SplashActivity;
import com.norvivex.recipe.permission.AppHelper;
import com.norvivex.recipe.model.FcmNotification;
import com.norvivex.recipe.model.Recipe;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.b;
import com.google.gson.Gson;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class RecipeFireBaseMessagingService extends FirebaseMessagingService {
    @Override
    public void a(b remoteMessage) {
        Log.d("asasasassdfsdf", remoteMessage.toString());
        FcmNotification notification = new FcmNotification();

        String recipeStr= remoteMessage.a().get("recipe");

        notification.recipe = recipeStr!=null?  new Gson().fromJson(recipeStr, Recipe.class) : null;

        notification.title=remoteMessage.a().get("title");

        notification.content=remoteMessage.a().get("body");

        showNotification(notification);
    }

    private void showNotification(FcmNotification notification){

        Intent intent= new Intent(this, SplashActivity.class);

        if(notification.recipe!=null)
        {
            intent= new Intent(this, RecipeDetailActivity.class);
            intent.putExtra("key_recipe", notification.recipe);
        }

        PendingIntent pendingIntent=PendingIntent.getActivity(this,(int) System.currentTimeMillis(),intent,0);
        String imageUrl = notification.recipe != null ? AppHelper.getImageUrl(notification.recipe.image) : null;

        z.d builder = new z.d(this, "M_CH_ID");

        builder.a(notification.title);
        builder.a(new z.b().a(downloadBitmap(imageUrl)));
        builder.b(notification.content);
        builder.a(R.drawable.ic_notification);
        builder.d(getColor(R.color.colorAccent));
        builder.b(-1);
        builder.c(1);
        builder.a(pendingIntent);
        builder.a(true);

        NotificationManager notificationManager=(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        int resultCode = (int) System.currentTimeMillis();
        if(notificationManager != null){
            notificationManager.notify(resultCode
                    , builder.a());
        }
    }

    public Bitmap downloadBitmap(String url) {
        Bitmap bmp=null;
        try {
            URL imgUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) imgUrl.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bmp= BitmapFactory.decodeStream(input);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bmp;
    }

}
