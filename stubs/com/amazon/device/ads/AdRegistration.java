// Stand-in for the Amazon Mobile Ads SDK's AdRegistration: keeps the app key ad loads are made with.
package com.amazon.device.ads;

public final class AdRegistration {
    static volatile String appKey;

    private AdRegistration() {
    }

    public static void setAppKey(String appKey) {
        AdRegistration.appKey = appKey;
    }
}
