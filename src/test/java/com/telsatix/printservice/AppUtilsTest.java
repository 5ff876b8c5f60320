/*
 * Checks when the app prompts a user to update the print server. The prompt depends on stored
 * flags: help seen, with the update notice not yet shown. Such a user gets the prompt once, as an
 * activity started from the Application's onCreate. When the check runs from the print service,
 * the prompt is a notification instead. A fresh install, with nothing stored, never gets the
 * prompt.
 */
package com.telsatix.printservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A user of an earlier version, who has seen help there. */
    private static void sawHelpInAnEarlierVersion() {
        // commit rather than apply, so the flags are on disk before onCreate reads them.
        app().getSharedPreferences(SettingsActivity.PREFERENCE_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(SettingsActivity.HELP_IS_SHOWN, true).putBoolean(SettingsActivity.NEED_UPDATE_SHOWN, false).commit();
    }

    @Test
    public void theUpdatePromptOpensOnceForAUserWhoSawHelpBefore() {
        sawHelpInAnEarlierVersion();

        app().onCreate();
        Intent prompt = shadowOf(app()).getNextStartedActivity();
        assertEquals(NeedUpdateActivity.class.getName(), prompt.getComponent().getClassName());
        // The test expects that opening the prompt activity records it as shown, so the second
        // onCreate starts nothing.
        Robolectric.buildActivity(NeedUpdateActivity.class, prompt).setup();

        app().onCreate();
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void theUpdatePromptNeverOpensOnAFirstInstall() {
        // Robolectric has created App as Android does on the first start after installing.
        assertNull(shadowOf(app()).getNextStartedActivity());

        // Using the app on a first install and then starting it again still must not prompt: a
        // first run does not count as an earlier version.
        Robolectric.setupActivity(MainActivity.class);
        app().onCreate();

        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void fromThePrintServiceOnAndroid10AndLaterThePromptIsANotification() {
        // The notification path is checked on API 29 and later. If Robolectric ran an older SDK,
        // this fails at once instead of passing for the wrong reason.
        assertTrue(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
        sawHelpInAnEarlierVersion();

        Robolectric.setupService(TelsatixService.class).onConnected();

        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("Update the print server",
                shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle().toString());
        // The notification replaces the activity; nothing is started alongside it.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
