/*
 * Checks MainActivity's start state and its drawer items under Robolectric. The activity opens on
 * ManageServersFragment inside the navigation host. Its drawer lists manage printers, help,
 * download server and remove ads. The ad tests cover two cases. When billing is not ready, the
 * remove-ads item shows a toast and the banners stay. When a "remove_ad" flag is stored, the item
 * and the fragment's banner are hidden before the user does anything.
 */
package com.telsatix.printservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.dalvevan.printservice.R;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensOnThePrinterListWithTheDrawer() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertTrue(activity.findViewById(R.id.toolbar).isShown());
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // The host's primary navigation fragment is the screen the navigation controller is
        // showing.
        Fragment start = host.getChildFragmentManager().getPrimaryNavigationFragment();
        assertTrue(start instanceof ManageServersFragment);
        assertEquals("Manage printers", activity.getSupportActionBar().getTitle().toString());

        Menu drawer = drawer(activity);
        assertEquals("Manage printers", drawer.findItem(R.id.nav_manage_printers).getTitle());
        assertEquals("Help", drawer.findItem(R.id.nav_help).getTitle());
        assertEquals("Download server", drawer.findItem(R.id.nav_download_server).getTitle());
        assertTrue(drawer.findItem(R.id.nav_remove_ad).isVisible());
    }

    private static Menu drawer(MainActivity activity) {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
    }

    @Test
    public void theDownloadItemSharesThePrintServerLink() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        // performIdentifierAction returns true only when the item was handled.
        assertTrue(drawer(activity).performIdentifierAction(R.id.nav_download_server, 0));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent, whose text must equal the server link string
        // resource.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.print_server_uri), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void unpaidTheRemoveAdsItemRefusesAndTheBannersStay() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertTrue(drawer(activity).performIdentifierAction(R.id.nav_remove_ad, 0));

        // Under Robolectric no billing connection is ready, so the item only reports that and
        // changes nothing.
        assertEquals("Billing not initialized.", ShadowToast.getTextOfLatestToast());
        assertTrue(drawer(activity).findItem(R.id.nav_remove_ad).isVisible());
        // The activity's own banner must still be attached inside its container, not removed.
        assertSame(activity.findViewById(R.id.adsContainer), activity.findViewById(R.id.adView).getParent());
        assertEquals(View.VISIBLE, fragmentBanner(activity).getVisibility());
    }

    @Test
    public void withRemoveAdStoredTheBannersAreGoneAndTheItemHidden() {
        // Written before the activity starts so that onCreate already sees it. commit makes the
        // write synchronous.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("remove_ad", true).commit();

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertFalse(drawer(activity).findItem(R.id.nav_remove_ad).isVisible());
        assertEquals(View.GONE, fragmentBanner(activity).getVisibility());
    }

    /**
     * The adView inside the screen the host is showing, which is separate from the activity's own
     * adView.
     */
    private static View fragmentBanner(MainActivity activity) {
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment().getView().findViewById(R.id.adView);
    }
}
