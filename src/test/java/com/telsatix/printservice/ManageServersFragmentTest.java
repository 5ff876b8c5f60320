/*
 * Exercises the printer list on MainActivity's start screen against a print server process
 * offering two printers, plus a stored address where no server listens. setUp starts the server
 * before the activity so that discovery finds it, and tearDown stops the process. rows renders
 * each adapter row as "title / subtitle" text. contextMenu uses those strings to find a row,
 * long-press it and choose a menu item, as a user would. The tests check the list's layout,
 * disabling one printer, and deleting the server added by hand.
 */
package com.telsatix.printservice;

import static com.telsatix.printservice.PrintServerPeer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.dalvevan.printservice.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ManageServersFragmentTest {
    private PrintServerPeer mServer;
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // Each argument describes one printer to the server program, which parses that format
        // itself.
        mServer = new PrintServerPeer("Office Laser|A4:8268x11693*|600x600*", "Photo Inkjet|A4:8268x11693|300x300");
        // Stored before the activity starts so discovery also tries this address. Nothing listens
        // there, so it is listed as unavailable.
        new PrintersSharedPreference(RuntimeEnvironment.getApplication()).addAddress("127.0.0.2");
        mActivity = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> mActivity.findViewById(R.id.progress).getVisibility() == View.GONE);
    }

    @After
    public void tearDown() throws Exception {
        mServer.close();
    }

    private List<String> rows() {
        ListView list = mActivity.findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row, so rows off screen can be
            // read too.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.txtTitle)).getText() + " / "
                    + ((TextView) row.findViewById(R.id.subString)).getText());
        }
        return rows;
    }

    /** Long-presses the row with this title and picks the context menu's item, as a user does. */
    private void contextMenu(String title, int itemId) {
        ListView list = mActivity.findViewById(R.id.list);
        List<String> rows = rows();
        int position = 0;
        while (!rows.get(position).startsWith(title + " / ")) position++;
        // getChildAt covers only laid-out rows. Scrolling the row into view and idling lays it
        // out, and its child index is the position minus the first visible position.
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // The menu dialog's adapter holds MenuItems, so the item is found by id rather than by
            // position.
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                items.performItemClick(null, i, 0);
                return;
            }
        }
        throw new AssertionError("no such item in the context menu of " + title);
    }

    @Test
    public void listsTheServerFoundByBroadcastWithItsPrintersAndTheUnreachableOne() {
        List<String> rows = rows();
        // Four rows: the server found by broadcast, its two printers, and the unreachable address.
        assertEquals(4, rows.size());
        assertTrue(rows.contains("127.0.0.2 / unavailable: Connection refused"));
        int server = rows.indexOf("127.0.0.1 / ");
        // A server's printers are listed directly under its row.
        assertEquals("Office Laser / ", rows.get(server + 1));
        assertEquals("Photo Inkjet / ", rows.get(server + 2));
    }

    @Test
    public void aPrinterDisabledFromTheContextMenuStaysDisabledAndThePrintServiceLeavesItOut() throws Exception {
        contextMenu("Photo Inkjet", R.id.disable);

        assertTrue(rows().contains("Photo Inkjet / disabled"));
        assertFalse(new PrintersSharedPreference(mActivity).getEnablePrinter("127.0.0.1", "Photo Inkjet"));
        // The choice is stored where the print service reads it, so the print service's discovery
        // now leaves this printer out.
        assertEquals(Collections.singletonList("Office Laser"), TelsatixServiceTest.discoverPrinterNames());
    }

    @Test
    public void deletingAServerAddedByHandTakesItOutOfTheListAndTheStoredList() throws Exception {
        contextMenu("127.0.0.2", R.id.delete);
        // Deleting starts a new discovery, so the test waits for the list to reload before reading
        // it.
        waitFor(() -> mActivity.findViewById(R.id.progress).getVisibility() == View.GONE);

        assertEquals(Arrays.asList("127.0.0.1 / ", "Office Laser / ", "Photo Inkjet / "), rows());
        assertNull(new PrintersSharedPreference(mActivity).getServer("127.0.0.2"));
    }
}
