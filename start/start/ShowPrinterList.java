package start;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvevan.printservice.R;
import com.telsatix.printservice.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here: Robolectric plays Android, creates App and MainActivity from the manifest,
 * and this waits until discovery has finished, then prints each row of the printer list.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowPrinterList {

    @Test
    public void show() throws InterruptedException {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        View progress = activity.findViewById(R.id.progress);
        while (progress.getVisibility() != View.GONE) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        ListView list = activity.findViewById(R.id.list);
        System.out.println("Printer list:");
        if (list.getCount() == 0) {
            System.out.println("  " + ((TextView) activity.findViewById(android.R.id.empty)).getText());
        }
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("  " + ((TextView) row.findViewById(R.id.txtTitle)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.subString)).getText());
        }
    }
}
