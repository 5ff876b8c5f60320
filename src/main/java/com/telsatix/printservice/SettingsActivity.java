/*
 * Shows the app settings screen: a banner ad unless remove_ad is set in the default preferences, a
 * preference fragment built from an XML resource, and a help dialog on first launch. The
 * first-launch flag lives in a separate private preferences file named by PREFERENCE_NAME, not in
 * the default preferences that hold remove_ad. showHelpDialog is static, so the fragment's help
 * entry can open the same dialog from its host activity.
 */
package com.telsatix.printservice;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dalvevan.printservice.R;

public class SettingsActivity extends BaseActivity {

    public static final String PREFERENCE_REMOVE_AD = "remove_ad";
    public static final String PREFERENCE_NAME = "preference";
    public static final String HELP_IS_SHOWN = "help_is_shown";
    public static final String NEED_UPDATE_SHOWN = "need_update_shown";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        boolean removeAd = preferences.getBoolean(PREFERENCE_REMOVE_AD, false);
        AdView adView = findViewById(R.id.adView);
        if (removeAd) {
            adView.setVisibility(View.GONE);
        } else {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }

        // Display the fragment as the main content.
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.content_frame, new SettingsFragment())
            .commit();

        // HELP_IS_SHOWN stays false only until this block has run once, so the dialog appears on
        // the first creation of this activity; the flag is written right after the dialog is
        // shown, not when it is dismissed, so recreating the activity does not show it again.
        SharedPreferences prefs = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
        boolean firstStart = prefs.getBoolean(HELP_IS_SHOWN, false);
        if (!firstStart) {
            showHelpDialog(this);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(HELP_IS_SHOWN, true);
            editor.apply();
        }
    }

    /**
     * This fragment shows the app preferences.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.preferences);

            // Each listener is attached only when its key exists in the inflated XML; a missing
            // key leaves that entry without a listener.
            Preference downloadPref = findPreference("download_server");
            if (downloadPref != null) {
                downloadPref.setOnPreferenceClickListener(preference -> {
                    Context context = getContext();
                    if (context != null) {
                        // Shares the print_server_uri string resource through AppUtils.shareUrl,
                        // skipped when the fragment has no context because it is detached.
                        AppUtils.shareUrl(getContext(), getString(R.string.print_server_uri));
                    }
                    return true;
                });
            }

            Preference helpPref = findPreference("help_pref");
            if (helpPref != null) {
                helpPref.setOnPreferenceClickListener(preference -> {
                    showHelpDialog(getActivity());
                    return true;
                });
            }

            Preference ratePref = findPreference("rate_this_app");
            if (ratePref != null) {
                // Returning false marks the click as not handled, so the preference's own default
                // click handling runs.
                ratePref.setOnPreferenceClickListener(preference -> false);
            }
        }

        @Override
        public void onResume() {
            super.onResume();
        }
    }

    public static void showHelpDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.help_title));
        WebView wv = new WebView(context);
        // The page is read from the app's assets folder, with the file name taken from the
        // helpFile string resource.
        wv.loadUrl("file:///android_asset/" + context.getString(R.string.helpFile));
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Non-web URLs, including links between asset pages, load inside the dialog's
                // WebView; only http and https links leave it.
                if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
                    return false;
                }
                // Open external links in the browser
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

                // Returning true after starting the ACTION_VIEW intent stops the WebView from also
                // loading the link itself.
                return true;
            }
        });
        builder.setView(wv);
        // The only button dismisses the dialog and saves nothing.
        builder.setNegativeButton("OK", (dialog, which) -> dialog.dismiss());
        builder.show();
    }
}
