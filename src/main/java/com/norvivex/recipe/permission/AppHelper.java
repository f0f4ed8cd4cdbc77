package com.norvivex.recipe.permission;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Patterns;

import com.norvivex.recipe.FavouritesActivity;
import com.norvivex.recipe.R;
import com.norvivex.recipe.SearchActivity;
import com.norvivex.recipe.SettingActivity;
import com.norvivex.recipe.WebViewActivity;
import com.norvivex.recipe.network.ApiClient;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Screens, connectivity and formatting shared by the app's screens.
 */
public final class AppHelper {

    /**
     * Narrowest grid column, in dp.
     */
    private static final int COLUMN_WIDTH_DP = 300;

    private AppHelper() {
    }

    public static void openSearch(Context context) {
        context.startActivity(new Intent(context, SearchActivity.class));
    }

    public static void openFavourites(Context context) {
        context.startActivity(new Intent(context, FavouritesActivity.class));
    }

    public static void openSettings(Context context) {
        context.startActivity(new Intent(context, SettingActivity.class));
    }

    public static void openTerms(Context context) {
        openPage(context, "terms/", R.string.title_terms);
    }

    public static void openPrivacy(Context context) {
        openPage(context, "privacy-policy/", R.string.title_privacy);
    }

    public static void openCopyright(Context context) {
        openPage(context, "copyright/", R.string.title_copyright);
    }

    public static void openAbout(Context context) {
        openPage(context, "about/", R.string.title_about);
    }

    /**
     * Shows a page of the recipe site under the given title.
     */
    private static void openPage(Context context, String path, int titleRes) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", ApiClient.getBaseUrl() + path);
        intent.putExtra("title", context.getString(titleRes));
        context.startActivity(intent);
    }

    public static void rateApp(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + context.getPackageName())));
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * Grid columns for the screen width, one per COLUMN_WIDTH_DP and at least one.
     */
    public static int getSpanCount(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.max(1, (int) (metrics.widthPixels / metrics.density / COLUMN_WIDTH_DP));
    }

    /**
     * Deletes the folder and all it holds.
     */
    public static boolean deleteDirectory(File directory) {
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDirectory(child);
            }
        }
        return directory.delete();
    }

    public static boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * A WordPress date_gmt as a local date and time; text that is no such date stays as it is.
     */
    public static String formatDate(String dateGmt) {
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(gmt.parse(dateGmt));
        } catch (ParseException e) {
            return dateGmt;
        }
    }

    /**
     * Rendered HTML as styled text, without the blank lines its last paragraph leaves; no HTML
     * gives no text.
     */
    @SuppressWarnings("deprecation")
    public static CharSequence formatText(String html) {
        CharSequence text = html == null ? "" : Html.fromHtml(html);
        int end = text.length();
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) end--;
        return text.subSequence(0, end);
    }

    /**
     * A path on the recipe site as a URL; an absolute URL stays as it is.
     */
    public static String toImageUrl(String path) {
        if (path == null || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return ApiClient.getBaseUrl() + (path.startsWith("/") ? path.substring(1) : path);
    }
}
