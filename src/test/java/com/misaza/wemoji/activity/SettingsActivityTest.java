/*
 * Robolectric test that opens the settings activity with and without the SOURCE_ACTIVITY extra and
 * checks the preference fragment it places in the content view: which preferences exist, their
 * summaries, the help-translate mail and a stored default. open() builds and sets up a fresh
 * activity for each intent and returns its fragment.
 */
package com.misaza.wemoji.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/** Settings shows the main screen, or the cut-editor screen when the cut editor opens it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private static PreferenceFragment open(Intent intent) {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The fragment is looked up by the android.R.id.content container; if it were placed
        // elsewhere this returns null and the test fails on first use.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void eachSourceActivityGetsItsPreferenceScreen() {
        Intent plain = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class);
        PreferenceFragment main = open(plain);
        assertNotNull(main.findPreference("rate_app"));
        assertEquals("Version 1.3.2", main.findPreference("pref_version").getSummary().toString());
        assertNull(main.findPreference("color_cut_dot"));
        // Help translate: the mail body ends with the language after "My language: "
        main.findPreference("pref_localization").getOnPreferenceClickListener().onPreferenceClick(null);
        Intent chooser = shadowOf(main.getActivity()).getNextStartedActivity();
        // The started intent is a chooser; the mail itself sits inside it under EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("My language: " + Locale.getDefault()));

        // new Intent(plain) copies the plain intent, so only the SOURCE_ACTIVITY extra differs and
        // selects the cut-editor screen.
        PreferenceFragment cut = open(new Intent(plain).putExtra("SOURCE_ACTIVITY", SettingsActivity.freeCutEditorSource));
        assertNull(cut.findPreference("rate_app"));
        assertNotNull(cut.findPreference("color_cut_dot"));
        // the quality list shows the label of its stored value; the dot colour is kept as an int
        assertEquals("Medium (50)", cut.findPreference("image_quality").getSummary().toString());
        // The default of 0 passed here makes a missing key fail instead of matching white by
        // chance.
        assertEquals(Color.WHITE, PreferenceManager.getDefaultSharedPreferences(cut.getActivity()).getInt("color_cut_dot", 0));
    }
}
