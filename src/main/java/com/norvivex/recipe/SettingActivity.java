/*
 * Settings screen that puts a SettingsFragment in place of the activity's content. The fragment
 * builds its preference list from XML, then gives four entries click handlers. Clear cache asks
 * for confirmation before wiping the app cache directory and Picasso's cache. Rate, about and
 * terms hand the hosting activity to AppHelper. Every handler returns true, so the click counts as
 * handled.
 */
package com.norvivex.recipe;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;

import com.norvivex.recipe.permission.AppHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;

public class SettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // BaseActivity's onCreate opens the favourites database even though this screen does not
        // use it.
        super.onCreate(savedInstanceState);

        // Display the fragment as the main content.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }


    /**
     * Static so that the system can recreate the fragment without an outer activity instance.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Load the preferences from an XML resource
            addPreferencesFromResource(R.xml.fragmented_preferences);
            // Two keys come from string resources and two are literals; each must exist in the
            // XML, because listeners are set below without null checks.
            Preference clear_cache = findPreference(getString(R.string.pref_key_clear_cache));
            Preference key_rate = findPreference("key_rate");
            Preference key_about = findPreference("key_about");
            Preference key_terms = findPreference(getString(R.string.pref_title_term));

            clear_cache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    // No dialog is built when getContext() returns null, yet the click is still reported as
                    // handled.
                    if (getContext() != null) {
                        // Kept final so the OK callback, which runs later, can still use it.
                        final Context context = getContext();
                        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(getString(R.string.dialog_confirm_title));
                        builder.setMessage(getString(R.string.message_clear_cache));
                        builder.setPositiveButton(getString(android.R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        // Deletes the on-disk cache directory first, then clears
                                        // Picasso's cache. Both use the application context.
                                        AppHelper.deleteDirectory(context.getApplicationContext().getCacheDir());
                                        PicassoTools.clearCache(Picasso.with(context.getApplicationContext()));
                                        // The confirmation appears only if getView() yields a view at
                                        // the moment OK is tapped.
                                        View v = getView();
                                        if (v != null) {
                                            Snackbar.make(v,
                                                    getString(R.string.message_after_clear_cache),
                                                    Snackbar.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                        // A null listener means Cancel only closes the dialog.
                        builder.setNegativeButton(android.R.string.cancel, null);
                        builder.show();
                    }
                    return true;
                }
            });

            // Opens the app's rating flow through AppHelper.
            key_rate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    AppHelper.rateApp(getActivity());

                    return true;
                }
            });

            // Opens the about page.
            key_about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    AppHelper.openAbout(getActivity());
                    return true;
                }
            });

            // The terms entry is looked up by the pref_title_term string and opens the terms page.
            key_terms.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    AppHelper.openTerms(getActivity());
                    return true;
                }
            });
        }

    }


}
