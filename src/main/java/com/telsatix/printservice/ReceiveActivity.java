/*
 * Receives share intents and sends their content to the system print framework. onCreate shows or
 * hides the banner ad according to the remove_ad setting, then routes by action and MIME type:
 * plain text goes either to a URL load or to a generated HTML page, and single or multiple images
 * go to PrintHelper. Text and URLs are rendered in an off-screen WebView whose onPageFinished
 * callback hands it to createWebPrintJob; the mWebView field holds that WebView from the load
 * until the job is created, and doWebViewPrint also uses it as a once-only flag. Other actions or
 * types, and intents without a MIME type, print nothing.
 */
package com.telsatix.printservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.print.PrintHelper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.dalvevan.printservice.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class ReceiveActivity extends AppCompatActivity {
    private static final String TAG = ReceiveActivity.class.getSimpleName();

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receive);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        boolean removeAd = preferences.getBoolean(SettingsActivity.PREFERENCE_REMOVE_AD, false);
        AdView adView = findViewById(R.id.adView);
        if (removeAd) {
            adView.setVisibility(View.GONE);
        } else {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }

        Intent intent = getIntent();
        String action = intent.getAction();
        String mime = intent.getType();

        // Only the exact type text/plain is handled as text, any image/ subtype is printed as a
        // bitmap, and ACTION_SEND_MULTIPLE with a non-image type is ignored.
        if (Intent.ACTION_SEND.equals(action) && mime != null) {
            if ("text/plain".equals(mime)) {
                handleSendText(intent); // Handle text being sent
            } else if (mime.startsWith("image/")) {
                handleSendImage(intent); // Handle single image being sent
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && mime != null) {
            if (mime.startsWith("image/")) {
                handleSendMultipleImages(intent); // Handle multiple images being sent
            }
        }

        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this, initializationStatus -> {
        });
    }

    void handleSendText(Intent intent) {
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (sharedText != null) {
            if (sharedText.toLowerCase(Locale.US).startsWith("http")) {
                doWebViewPrint(sharedText);
            } else {
                doTextPrint(sharedText);
            }
        }
    }

    void handleSendImage(Intent intent) {
        String title = intent.getStringExtra(Intent.EXTRA_TITLE);
        // The title falls back from EXTRA_TITLE to EXTRA_SUBJECT; if both are empty, doPhotoPrint
        // later uses 'Image'.
        if (TextUtils.isEmpty(title)) {
            title = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        }
        Uri imageProviderUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (imageProviderUri != null) {
            doPhotoPrint(title, imageProviderUri);
        }
    }

    void handleSendMultipleImages(Intent intent) {
        ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (imageUris != null) {
            // Each image becomes its own print job with the default title, so sharing three images
            // starts three separate jobs.
            for (Uri imageUri : imageUris) {
                doPhotoPrint(null, imageUri);
            }
        }
    }

    private void doPhotoPrint(String title, Uri fileUri) {
        PrintHelper photoPrinter = new PrintHelper(this);
        // SCALE_MODE_FIT scales the whole image to fit on the page, so no part of it is cropped.
        photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);
        Bitmap bitmap;
        try {
            // Decodes the full image from the content resolver on the calling thread; a missing or
            // unreadable stream ends in the toast below, and no job is started.
            bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), fileUri);
            if (TextUtils.isEmpty(title)) {
                title = "Image";
            }
            photoPrinter.printBitmap(title, bitmap);
        } catch (IOException e) {
            Toast.makeText(this, "Error load image", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    private void doTextPrint(String text) {
        WebView myWebView = new WebView(ReceiveActivity.this
            /* activity */
        );
        myWebView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i(TAG, "page finished loading " + url);
                // Once the print job is created, the field is cleared, releasing the activity's
                // hold on this WebView.
                createWebPrintJob(view);
                mWebView = null;
            }
        });
        // htmlEncode escapes characters such as < and &, so shared text prints literally instead
        // of being parsed as markup; line breaks inside the paragraph collapse to spaces when
        // rendered.
        String summary = "<html><body><p>" + TextUtils.htmlEncode(text) + "</p></body></html>";
        // With a null base URL the page loads as about:blank; onPageFinished above runs once
        // rendering is done.
        myWebView.loadDataWithBaseURL(null, summary, "text/HTML", "UTF-8", null);
        // Keep a reference to WebView object until you pass the PrintDocumentAdapter
// to the PrintManager
        mWebView = myWebView;
    }

    private void doWebViewPrint(String url) {
        WebView myWebView = new WebView(ReceiveActivity.this
            /* activity */
        );
        myWebView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i(TAG, "page finished loading " + url);
                // A redirect finishes a page more than once; only the first makes a print job.
                if (mWebView == null) return;
                createWebPrintJob(view);
                mWebView = null;
            }
        });
        // loadUrl returns before the page loads and WebView callbacks run later on this main
        // thread, so mWebView is set below before onPageFinished can check it.
        myWebView.loadUrl(url);
        // Keep a reference to WebView object until you pass the PrintDocumentAdapter
// to the PrintManager
        mWebView = myWebView;
    }

    private void createWebPrintJob(WebView webView) {
        Context appActivity = getActivity();
        // Get a PrintManager instance
        PrintManager printManager = (PrintManager)
            appActivity.getSystemService(
                Context.PRINT_SERVICE);

        // Get a print adapter instance
        String jobName = getString(R.string.app_name) + " Document";
        // createPrintDocumentAdapter with a job name needs API 21, so on older devices this method
        // returns without printing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(jobName);

// Create a print job with name and adapter instance
            if (printManager != null) {
                printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());
            }
        }
    }

    /**
     * Returns the activity itself, used as the Context for getSystemService.
     */
    private Context getActivity() {
        return this;
    }
}
