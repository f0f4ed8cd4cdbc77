/*
 * Turns each incoming push message into a system notification. onMessageReceived reads the recipe,
 * title and body entries of the message's data map into an FcmNotification, decoding the recipe
 * from JSON with Gson. It then hands that to showNotification. showNotification chooses the screen
 * a tap opens and fetches the recipe image with downloadBitmap on the calling thread. It then
 * builds the notification for the M_CH_ID channel and posts it.
 */
package com.norvivex.recipe.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.norvivex.recipe.R;
import com.norvivex.recipe.RecipeDetailActivity;
import com.norvivex.recipe.SplashActivity;
import com.norvivex.recipe.permission.AppHelper;
import com.norvivex.recipe.model.FcmNotification;
import com.norvivex.recipe.model.Recipe;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class RecipeFireBaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("RecipeFCMService", remoteMessage.toString());
        FcmNotification notification = new FcmNotification();

        String recipeStr= remoteMessage.getData().get("recipe");

        // A message with no recipe entry leaves recipe null, so a tap opens the splash screen and
        // no image is fetched.
        notification.recipe = recipeStr!=null?  new Gson().fromJson(recipeStr, Recipe.class) : null;

        notification.title=remoteMessage.getData().get("title");

        notification.content=remoteMessage.getData().get("body");

        showNotification(notification);
    }

    private void showNotification(FcmNotification notification){

        Intent intent= new Intent(this, SplashActivity.class);

        if(notification.recipe!=null)
        {
            // With a recipe present, a tap opens the detail screen instead, carrying the recipe
            // under key_recipe.
            intent= new Intent(this, RecipeDetailActivity.class);
            intent.putExtra("key_recipe", notification.recipe);
        }

        // The current time, cut to an int, is used as the request code, so each notification gets
        // its own PendingIntent. A shared code would reuse an existing PendingIntent that still
        // holds older extras.
        PendingIntent pendingIntent=PendingIntent.getActivity(this,(int) System.currentTimeMillis(),intent,0);
        String imageUrl = notification.recipe != null ? AppHelper.toImageUrl(notification.recipe.image) : null;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "M_CH_ID");

        builder.setContentTitle(notification.title);
        // downloadBitmap returns null when imageUrl is null or the fetch fails, and the
        // big-picture style then shows no image.
        builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(downloadBitmap(imageUrl)));
        builder.setContentText(notification.content);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setColor(getColor(R.color.colorAccent));
        builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);

        NotificationManager notificationManager=(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if(notificationManager != null){
            // From Android O on, a notification shows only on a channel that exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(new NotificationChannel("M_CH_ID",
                        getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            }
            // The time-based id makes each message a new notification rather than replacing the
            // previous one.
            notificationManager.notify((int) System.currentTimeMillis(), builder.build());
        }
    }

    /**
     * Fetches and decodes an image synchronously. Any exception, including one from a null or
     * malformed URL, is printed and yields null, and BitmapFactory also returns null for bytes it
     * cannot decode.
     */
    public Bitmap downloadBitmap(String url) {
        Bitmap bmp=null;
        try {
            URL imgUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) imgUrl.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bmp= BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bmp;
    }

}
