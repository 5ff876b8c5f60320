/*
 * Checks SettingsActivity's preference screen and the rule that its help dialog appears only when
 * the app has not been opened before. A second start of SettingsActivity, or a start after
 * MainActivity, shows no dialog.
 */
package com.telsatix.printservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.dalvevan.printservice.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void listsThePreferencesAndShowsHelpOnTheFirstStartOnly() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);

        // A fresh install has no stored flags, so the first start shows help.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        PreferenceScreen screen = ((PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame)).getPreferenceScreen();
        // Exactly three preferences: download server, help and rate this app.
        assertEquals(3, screen.getPreferenceCount());
        assertEquals("Download server", screen.findPreference("download_server").getTitle().toString());
        assertEquals("Help", screen.findPreference("help_pref").getTitle().toString());
        Intent rate = screen.findPreference("rate_this_app").getIntent();
        assertEquals("market://details?id=com.dalvevan.printservice", rate.getDataString());

        // Clears the recorded dialog so the next check sees only what the second start shows.
        ShadowDialog.reset();
        Robolectric.setupActivity(SettingsActivity.class);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void helpIsNotShownOnceTheAppHasBeenOpened() {
        // Opening MainActivity first counts as having seen help.
        Robolectric.setupActivity(MainActivity.class);
        ShadowDialog.reset();

        Robolectric.setupActivity(SettingsActivity.class);

        assertNull(ShadowDialog.getLatestDialog());
    }
}
