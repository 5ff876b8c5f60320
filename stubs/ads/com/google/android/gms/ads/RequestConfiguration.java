package com.google.android.gms.ads;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Mobile Ads SDK's request configuration: it holds the test device ids.
 */
public class RequestConfiguration {
    private final List<String> mTestDeviceIds;

    private RequestConfiguration(List<String> testDeviceIds) {
        mTestDeviceIds = testDeviceIds;
    }

    public static class Builder {
        private List<String> mTestDeviceIds = Collections.emptyList();

        public Builder setTestDeviceIds(List<String> testDeviceIds) {
            mTestDeviceIds = testDeviceIds;
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration(mTestDeviceIds);
        }
    }
}
