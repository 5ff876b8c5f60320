/*
 * Tests ManagePrintersActivity and AddPrinterActivity against a real print server process offering
 * one printer. Adding goes through startActivityForResult. The add activity stores the address and
 * finishes with RESULT_OK, and passing that result back makes the list activity run discovery
 * again. In these numbers the list grows from 2 rows (the server and its printer) to 3 once the
 * added address appears.
 */
package com.telsatix.printservice;

import static com.telsatix.printservice.PrintServerPeer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dalvevan.printservice.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ManagePrintersActivityTest {

    @Test
    public void addOpensAddPrinterActivityAndASaveRunsDiscoveryAgain() throws Exception {
        try (PrintServerPeer ignored = new PrintServerPeer("Office Laser")) {
            ManagePrintersActivity activity = Robolectric.setupActivity(ManagePrintersActivity.class);
            View progress = activity.findViewById(R.id.progress);
            // Discovery finishes off the main thread; waitFor keeps idling the looper until the
            // progress view is hidden.
            waitFor(() -> progress.getVisibility() == View.GONE);
            assertEquals(2, ((ListView) activity.findViewById(R.id.list)).getCount());

            shadowOf(activity).clickMenuItem(R.id.addPrinter);
            ShadowActivity.IntentForResult add = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(AddPrinterActivity.class.getName(), add.intent.getComponent().getClassName());

            // Robolectric does not launch started activities, so the test builds the add activity
            // itself from the captured intent.
            AddPrinterActivity addActivity = Robolectric.buildActivity(AddPrinterActivity.class, add.intent).setup().get();
            ((EditText) addActivity.findViewById(R.id.editTextAddress)).setText("127.0.0.3");
            addActivity.findViewById(R.id.buttonAddPrinter).performClick();
            assertTrue(addActivity.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(addActivity).getResultCode());

            // Delivers the result by hand, as Android would when returning to the list.
            shadowOf(activity).receiveResult(add.intent, Activity.RESULT_OK, new Intent());
            // The progress view shows at once, which proves a new discovery started rather than
            // leaving the old list in place.
            assertEquals(View.VISIBLE, progress.getVisibility());
            waitFor(() -> progress.getVisibility() == View.GONE);
            assertEquals(3, ((ListView) activity.findViewById(R.id.list)).getCount());
        }
    }

    @Test
    public void theAddressBeingTypedOutlivesARecreate() {
        ActivityController<AddPrinterActivity> add = Robolectric.buildActivity(AddPrinterActivity.class).setup();
        ((EditText) add.get().findViewById(R.id.editTextAddress)).setText("127.0.0.3");

        // recreate destroys and rebuilds the activity as a configuration change would; the typed
        // address must survive it.
        add.recreate();

        assertEquals("127.0.0.3", ((EditText) add.get().findViewById(R.id.editTextAddress)).getText().toString());
    }
}
