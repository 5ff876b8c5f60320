package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Mobile Ads SDK, which sends requests to ad servers that nothing here may reach.
 * It only keeps the request configuration and reports initialization as complete.
 */
public class MobileAds {
    private static RequestConfiguration sRequestConfiguration = new RequestConfiguration.Builder().build();

    public interface OnInitializationCompleteListener {
        void onInitializationComplete(Object initializationStatus);
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        listener.onInitializationComplete(null);
    }

    public static void setRequestConfiguration(RequestConfiguration requestConfiguration) {
        sRequestConfiguration = requestConfiguration;
    }
}
