/*
 * Feature checks based on which classes exist at runtime: a bundled library is skipped when the
 * app already has its class, and an ad network counts as enabled only when its name is in the
 * configured network names and its SDK class loads.
 */
package com.up.ads.loader;

import com.up.ads.manager.config.AdConfigManager;

/**
 * 应用自带的库：已带 gson / exoplayer 时，不再加载 SDK 附带的那份；
 * 联盟可用：配置的联盟名中有它，且它的 sdk 在应用里
 */
public class AdFlags {

    private static boolean hasClass(String name) {
        try {
            // forName also initializes the class, running its static initializers.
            Class.forName(name);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean isGsonDisabled() {
        return hasClass("com.google.gson.Gson");
    }

    public static boolean isFacebookExoDisabled() {
        return hasClass("com.google.android.exoplayer2.ExoPlayer");
    }

    private static boolean isEnabled(String affName, String sdkClass) {
        // The config check runs first, so the class of a network absent from config is never
        // looked up.
        return AdConfigManager.getInstance().getAffNames().contains(affName) && hasClass(sdkClass);
    }

    public static boolean isAdmobEnabled() {
        return isEnabled("admob", "com.google.android.gms.ads.AdView");
    }

    public static boolean isFacebookEnabled() {
        return isEnabled("facebook", "com.facebook.ads.AdView");
    }

    public static boolean isVkEnabled() {
        return isEnabled("vk", "com.my.target.ads.MyTargetView");
    }

    public static boolean isApplovinEnabled() {
        return isEnabled("applovin", "com.applovin.adview.AppLovinAdView");
    }

    public static boolean isAmazonEnabled() {
        return isEnabled("amazon", "com.amazon.device.ads.AdLayout");
    }
}
