/*
 * Shows bundled help HTML from the app's assets in a WebView, with a banner ad unless the
 * remove_ad preference is set; onAttach reads that preference before onCreateView inflates the
 * layout. Two kinds of links in the page are handled by the app instead of loading: print server
 * links go to the system share sheet and a print-settings link opens Android's print settings. The
 * back key walks the page history before leaving the screen.
 */
package com.telsatix.printservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dalvevan.printservice.R;

public class HelpFragment extends Fragment {
    private WebView mWebView;
    private boolean mRemoveAd;

    public HelpFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_help, container, false);

        AdView mAdView = view.findViewById(R.id.adView);
        if (mRemoveAd) {
            mAdView.setVisibility(View.GONE);
        } else {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }

        mWebView = view.findViewById(R.id.webView);
        // The asset file name comes from a string resource, so a translation can point to its own
        // page.
        mWebView.loadUrl("file:///android_asset/" + getString(R.string.helpFile));
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the URL; returning false lets it
                // load inside the WebView.
                if (url != null && url.startsWith(getString(R.string.print_server_uri))) {
                    AppUtils.shareUrl(view.getContext(), url);
                    return true;
                } else if (url != null && url.startsWith("intent://ACTION_PRINT_SETTINGS")) {
                    startActivityForResult(new Intent("android.settings.ACTION_PRINT_SETTINGS"), 0);
                    return true;
                }
                return false;
            }
        });

        mWebView.setOnKeyListener((view1, keyCode, event) -> {
            // Only ACTION_UP is handled, so one press goes back one page; with no history false is
            // returned and the back key goes on to the activity.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && mWebView.canGoBack()) {
                mWebView.goBack();
                return true;
            }
            return false;
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        mRemoveAd = sharedPref.getBoolean("remove_ad", false);
    }
}
