/*
 * Verifies the help page in two places: the drawer's help screen in MainActivity and the dialog
 * opened from the help text view. Both load the bundled help.html into a WebView. The tests then
 * call that WebView's client directly with sample URLs. A link the client handles returns true and
 * starts an activity. Returning false lets the WebView load the page itself, as it does for local
 * asset pages.
 */
package com.telsatix.printservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalvevan.printservice.R;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class HelpFragmentTest {

    @Test
    public void theHelpScreenLoadsThePageAndHandlesItsLinks() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_help, 0);
        // Idling lets the drawer navigation reach the help screen so its WebView exists.
        shadowOf(Looper.getMainLooper()).idle();

        WebView page = activity.findViewById(R.id.webView);
        assertEquals("file:///android_asset/help.html", shadowOf(page).getLastLoadedUrl());
        String serverLink = activity.getString(R.string.print_server_uri);
        // Reads the same asset the screen loads, to prove the page really offers both special
        // links. Otherwise the checks below could pass for links the page never contains.
        try (InputStream help = activity.getAssets().open(activity.getString(R.string.helpFile))) {
            // The \A delimiter matches only the start of input, so Scanner returns the whole
            // stream as one token.
            String html = new Scanner(help, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
            assertTrue(html.contains("href=\"" + serverLink));
            assertTrue(html.contains("href=\"intent://ACTION_PRINT_SETTINGS"));
        }
        WebViewClient client = shadowOf(page).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(page, serverLink));
        // The server link is shared through a chooser, so the text sits in the inner intent under
        // EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(serverLink, share.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(client.shouldOverrideUrlLoading(page, "intent://ACTION_PRINT_SETTINGS"));
        assertEquals("android.settings.ACTION_PRINT_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());

        // Other local asset pages stay inside the WebView.
        assertFalse(client.shouldOverrideUrlLoading(page, "file:///android_asset/other.html"));
    }

    @Test
    public void needHelpOpensTheHelpDialogWhoseWebLinksOpenOutside() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        activity.findViewById(R.id.helpTextView).performClick();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView page = (WebView) shadowOf(dialog).getView();
        assertEquals("file:///android_asset/help.html", shadowOf(page).getLastLoadedUrl());
        WebViewClient client = shadowOf(page).getWebViewClient();
        // In the dialog a web link opens outside the app with ACTION_VIEW, while the help page
        // itself still loads in place.
        assertTrue(client.shouldOverrideUrlLoading(page, "https://example.org/"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.org/"), view.getData());
        assertFalse(client.shouldOverrideUrlLoading(page, "file:///android_asset/help.html"));
    }
}
