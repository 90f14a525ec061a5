// Stand-in for the AppLovin SDK's AppLovinSdk: one instance per SDK key, which its ad views load with.
package com.applovin.sdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class AppLovinSdk {
    private static final Map<String, AppLovinSdk> instances = new HashMap<>();

    private final String key;

    private AppLovinSdk(String key) {
        this.key = key;
    }

    public static synchronized AppLovinSdk getInstance(String sdkKey, AppLovinSdkSettings settings, Context context) {
        String key = sdkKey == null ? "" : sdkKey;
        AppLovinSdk sdk = instances.get(key);
        if (sdk == null) {
            sdk = new AppLovinSdk(key);
            instances.put(key, sdk);
        }
        return sdk;
    }

    /** An empty key leaves the SDK disabled. */
    public String getSdkKey() {
        return key;
    }
}
