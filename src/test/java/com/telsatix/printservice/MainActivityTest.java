package com.telsatix.printservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Menu;

import androidx.fragment.app.Fragment;

import com.dalvevan.printservice.R;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensOnThePrinterListWithTheDrawer() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertTrue(activity.findViewById(R.id.toolbar).isShown());
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        Fragment start = host.getChildFragmentManager().getPrimaryNavigationFragment();
        assertTrue(start instanceof ManageServersFragment);
        assertEquals("Manage printers", activity.getSupportActionBar().getTitle().toString());

        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        assertEquals("Manage printers", drawer.findItem(R.id.nav_manage_printers).getTitle());
        assertEquals("Help", drawer.findItem(R.id.nav_help).getTitle());
        assertEquals("Download server", drawer.findItem(R.id.nav_download_server).getTitle());
        assertTrue(drawer.findItem(R.id.nav_remove_ad).isVisible());
    }
}
