/*
 * Drives the add-printer screen inside MainActivity's navigation host under Robolectric, checking
 * both a saved address and an empty field. openAddPrinter reaches the screen through the options
 * menu and settles the navigation before any test acts on it.
 */
package com.telsatix.printservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import androidx.navigation.Navigation;

import com.dalvevan.printservice.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddPrinterFragmentTest {

    private MainActivity openAddPrinter() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(activity).clickMenuItem(R.id.addPrinter);
        // Navigation runs as tasks on the main looper. Without idling, the destination would still
        // be the start screen and the assert would fail.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.nav_add_printer, currentDestination(activity));
        return activity;
    }

    private static int currentDestination(MainActivity activity) {
        return Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId();
    }

    @Test
    public void aSavedAddressIsStoredAsAddedByHandAndTheListComesBack() {
        MainActivity activity = openAddPrinter();

        ((EditText) activity.findViewById(R.id.editTextAddress)).setText("127.0.0.3");
        activity.findViewById(R.id.buttonAddPrinter).performClick();
        // Lets the return to the printer list finish before the destination is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(new PrintersSharedPreference(activity).getManualAdded("127.0.0.3"));
        assertEquals(R.id.nav_manage_printers, currentDestination(activity));
    }

    @Test
    public void anEmptyFieldShowsTheFieldsError() {
        MainActivity activity = openAddPrinter();

        activity.findViewById(R.id.buttonAddPrinter).performClick();

        EditText address = activity.findViewById(R.id.editTextAddress);
        assertEquals("Enter the address of the print server", address.getError().toString());
        // An empty field must not leave an entry stored under the empty address.
        assertNull(new PrintersSharedPreference(activity).getServer(""));
        // A failed check keeps the user on the form.
        assertEquals(R.id.nav_add_printer, currentDestination(activity));
    }
}
