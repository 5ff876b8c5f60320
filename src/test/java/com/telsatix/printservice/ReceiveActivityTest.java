/*
 * Tests how ReceiveActivity turns shared content into print jobs. The PrintManager shadow replaces
 * print with a recorder of job names, cleared before each test, so the tests check which jobs were
 * started. Text and links go through the activity's WebView and are printed once the page has
 * finished loading, which finishLoading triggers by hand. Shared images are printed at once: a
 * single image under its shared title, and each of several untitled images as "Image".
 */
package com.telsatix.printservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReceiveActivityTest.RecordingPrintManager.class)
public class ReceiveActivityTest {

    /** Android's PrintManager as far as these tests need it: it records the jobs handed to it. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        /**
         * Static, because Robolectric creates shadow instances itself; setUp clears it so an
         * earlier test's jobs are not counted.
         */
        static final List<String> jobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            jobs.add(printJobName);
            // Callers get null here instead of a PrintJob.
            return null;
        }
    }

    @Before
    public void setUp() {
        RecordingPrintManager.jobs.clear();
    }

    private static ReceiveActivity share(Intent intent) {
        return Robolectric.buildActivity(ReceiveActivity.class, intent).setup().get();
    }

    /** Finishes loading the activity's page, as WebView does once it has rendered it. */
    private static WebView finishLoading(ReceiveActivity activity) {
        // Reads the activity's private field by the name mWebView; renaming that field breaks this
        // helper.
        WebView webView = ReflectionHelpers.getField(activity, "mWebView");
        // Under Robolectric the WebView renders nothing and does not report the page as finished,
        // so the test calls the client with the loaded URL to reach the print step.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
        return webView;
    }

    @Test
    public void sharedTextIsPrintedAsAPage() {
        ReceiveActivity activity = share(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Shopping <list>"));

        WebView page = finishLoading(activity);

        // The text is HTML-escaped before it is loaded, so markup prints literally: "<list>"
        // becomes "&lt;list&gt;".
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Shopping &lt;list&gt;"));
        assertEquals(Arrays.asList("Print Service Document"), RecordingPrintManager.jobs);
    }

    @Test
    public void aSharedLinkIsLoadedAndPrinted() {
        ReceiveActivity activity = share(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://example.org/page"));

        WebView page = finishLoading(activity);

        // Text that is a link is loaded as a page instead of being printed as text.
        assertEquals("https://example.org/page", shadowOf(page).getLastLoadedUrl());
        assertEquals(Arrays.asList("Print Service Document"), RecordingPrintManager.jobs);
    }

    @Test
    public void aSharedImageIsPrintedUnderItsTitle() {
        share(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_TITLE, "Holiday")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1")));

        assertEquals(Arrays.asList("Holiday"), RecordingPrintManager.jobs);
    }

    @Test
    public void severalSharedImagesAreEachPrinted() {
        ArrayList<Uri> images = new ArrayList<>(Arrays.asList(Uri.parse("content://media/external/images/media/1"),
                Uri.parse("content://media/external/images/media/2")));
        share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, images));

        assertEquals(Arrays.asList("Image", "Image"), RecordingPrintManager.jobs);
    }
}
