/*
 * Runs at each process start: initializes the mobile ads SDK, registers test devices for ad
 * requests, then checks whether the update prompt is due.
 */
package com.telsatix.printservice;

import android.app.Application;
import android.util.Log;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.util.Collections;

public class App extends Application {
    private static final String TAG = "App";

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(this, initializationStatus -> Log.d(TAG, "Initialization Complete"));

        MobileAds.setRequestConfiguration(
                new RequestConfiguration.Builder().setTestDeviceIds(Collections.singletonList("TEST_DEVICE_ID_PLACEHOLDER")).build());

        // Passing true makes checkUpdate start the update screen directly rather than posting a
        // notification, on every Android version.
        AppUtils.checkUpdate(this, true);
    }
}
