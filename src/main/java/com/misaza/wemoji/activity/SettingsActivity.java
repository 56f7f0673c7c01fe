/*
 * Hosts a PreferenceFragment in the window's content container. The fragment picks one of two
 * preference XML files from the SOURCE_ACTIVITY int extra of the launching Intent. Its optional
 * preferences are looked up by key and skipped when the chosen XML lacks them; their clicks open
 * AppUtils dialogs or an email chooser. A shared change listener keeps the image-quality summary
 * in step with its value, and a fixed version summary is written. The home item in the action bar
 * closes the activity.
 */
package com.misaza.wemoji.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.misaza.wemoji.R;

import app.stickers.AppUtils;

import java.util.Locale;

public class SettingsActivity extends BaseActivity {

    /**
     * Values for the SOURCE_ACTIVITY extra: any value other than freeCutEditorSource, including a
     * missing extra, which reads as defaultSourceActivity, loads pref_main.
     */
    public static int defaultSourceActivity = 0;
    public static int freeCutEditorSource = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setupActionBar();

        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.title_activity_settings);
        }
    }

    /**
     * Shared static listener; for a ListPreference it shows the entry label at the value's index,
     * so a value at index 2 shows entries[2] and an unknown value gives -1 and clears the summary;
     * other preferences show the raw value, and returning true lets the change be stored.
     */
    private static Preference.OnPreferenceChangeListener summaryChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String stringValue = newValue.toString();

            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                int prefIndex = listPreference.findIndexOfValue(stringValue);
                preference.setSummary(prefIndex >= 0 ? listPreference.getEntries()[prefIndex] : null);

            } else {
                preference.setSummary(stringValue);
            }
            return true;
        }
    };

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class SettingsFragment extends PreferenceFragment {
        /**
         * Created in onCreate from the fragment's activity and used by the click listeners below.
         */
        private AppUtils appActions;

        @Override
        public void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);

            // Reads the extra from the hosting activity's Intent, so the choice is fixed when the
            // fragment is created.
            int sourceActivity = getActivity().getIntent().getIntExtra("SOURCE_ACTIVITY", defaultSourceActivity);

            if (sourceActivity == freeCutEditorSource) {
                addPreferencesFromResource(R.xml.pref_free_cut_editor);
            } else {
                addPreferencesFromResource(R.xml.pref_main);
            }

            setHasOptionsMenu(true);
            appActions = new AppUtils(getActivity());

            // Each click listener returns false, so the click is not reported as handled.
            Preference rateApp = findPreference("rate_app");
            if (rateApp != null) {
                rateApp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        appActions.showEnjoyDialog();
                        return false;
                    }
                });
            }

            Preference followInst = findPreference("follow_instagram");
            if (followInst != null) {
                followInst.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        appActions.openInstagram();
                        return false;
                    }
                });
            }

            // Builds an email whose body ends with the default locale, e.g. en_US; the mailto:
            // selector limits the chooser to apps that handle email Uris.
            Preference localize = findPreference("pref_localization");
            if (localize != null) {
                localize.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        Intent emailSelectorIntent = new Intent(Intent.ACTION_SENDTO);
                        emailSelectorIntent.setData(Uri.parse("mailto:"));

                        Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.localization_title_send_email));
                        emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.localization_content_send_email) + Locale.getDefault().toString());
                        emailIntent.setSelector(emailSelectorIntent);

                        startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
                        return false;
                    }
                });
            }

            Preference contactUs = findPreference("send_feedback");
            if (contactUs != null) {
                contactUs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        appActions.showFeedbackDialog();
                        return false;
                    }
                });
            }

            Preference imageQuality = findPreference("image_quality");
            if (imageQuality != null) {
                imageQuality.setOnPreferenceChangeListener(summaryChangeListener);
                // One manual call with the stored value fills the summary before any change; a
                // missing value passes an empty string, which clears a ListPreference summary.
                summaryChangeListener.onPreferenceChange(imageQuality,
                        PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("image_quality", ""));
            }

            Preference version = findPreference("pref_version");
            if (version != null) {
                // The version text is the R.string.version label plus a fixed number.
                version.setSummary(getActivity().getString(R.string.version) + " 1.3.2");
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            // Gives the fragment's root view the settings background colour.
            view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.color_background_settings));
            return view;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Home finishes the hosting activity directly; other items go to the default handler.
            if (item.getItemId() == android.R.id.home) {
                getActivity().finish();
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }
}
