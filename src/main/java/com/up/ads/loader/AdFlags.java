package com.up.ads.loader;

/**
 * 应用自带的库：已带 gson / exoplayer 时，不再加载 SDK 附带的那份
 */
public class AdFlags {

    private static boolean hasClass(String name) {
        try {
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
}
