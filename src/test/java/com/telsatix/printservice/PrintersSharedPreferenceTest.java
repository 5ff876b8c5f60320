/*
 * Tests how PrintersSharedPreference stores servers and printers, using the Robolectric
 * application's preferences. Anything unknown reads as enabled. Setting a printer's flag stores
 * its server once. Adding an address that is already stored updates that entry instead of adding a
 * second one.
 */
package com.telsatix.printservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrintersSharedPreferenceTest {
    private final PrintersSharedPreference mPreference = new PrintersSharedPreference(RuntimeEnvironment.getApplication());

    @Test
    public void addingAKnownAddressReEnablesItAsAddedByHandWithoutASecondEntry() {
        // Disabling an unknown server creates its entry, not marked as added by hand.
        mPreference.setEnableServer("127.0.0.5", false);
        assertFalse(mPreference.getManualAdded("127.0.0.5"));

        mPreference.addAddress("127.0.0.5");

        // Still one entry, now enabled again and marked as added by hand.
        assertEquals(1, mPreference.getServers().size());
        assertTrue(mPreference.getEnableServer("127.0.0.5"));
        assertTrue(mPreference.getManualAdded("127.0.0.5"));
    }

    @Test
    public void unknownServersAndPrintersAreEnabledAndAPrinterIsKeptUnderItsServer() {
        assertTrue(mPreference.getEnableServer("127.0.0.5"));
        assertTrue(mPreference.getEnablePrinter("127.0.0.5", "Office Laser"));

        mPreference.setEnablePrinter("127.0.0.5", "Office Laser", false);
        mPreference.setEnablePrinter("127.0.0.5", "Photo Inkjet", false);
        // Setting a flag back to true changes only its value; the printer stays under the one
        // stored server.
        mPreference.setEnablePrinter("127.0.0.5", "Photo Inkjet", true);

        assertEquals(1, mPreference.getServers().size());
        assertTrue(mPreference.getEnableServer("127.0.0.5"));
        assertFalse(mPreference.getEnablePrinter("127.0.0.5", "Office Laser"));
        assertTrue(mPreference.getEnablePrinter("127.0.0.5", "Photo Inkjet"));
        // Printer flags are kept per server, so the same printer name under another address still
        // reads as enabled.
        assertTrue(mPreference.getEnablePrinter("127.0.0.6", "Office Laser"));
    }
}
