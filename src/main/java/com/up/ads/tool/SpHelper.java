/*
 * Reads and writes the SDK's private "up_ads_sdk" preferences file. Every call resolves the
 * application context, so any Context reaches the same file. Getters return fixed defaults for
 * missing keys, and setters save with apply.
 */
package com.up.ads.tool;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 广告 SDK 的 SharedPreferences
 */
public class SpHelper {

    private static SharedPreferences sp(Context context) {
        return context.getApplicationContext().getSharedPreferences("up_ads_sdk", Context.MODE_PRIVATE);
    }

    public static boolean contains(Context context, String key) {
        // Needed where the default is a valid answer, since getBoolean returns false both for a
        // stored false and for a missing key.
        return sp(context).contains(key);
    }

    public static boolean getBoolean(Context context, String key) {
        return sp(context).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        sp(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key) {
        return sp(context).getInt(key, 0);
    }

    public static void putInt(Context context, String key, int value) {
        // apply updates the in-memory values at once and writes to disk in the background, so an
        // immediate getInt already sees the new value.
        sp(context).edit().putInt(key, value).apply();
    }

    public static long getLong(Context context, String key) {
        return sp(context).getLong(key, 0);
    }

    public static void putLong(Context context, String key, long value) {
        sp(context).edit().putLong(key, value).apply();
    }

    public static String getString(Context context, String key) {
        return sp(context).getString(key, null);
    }

    public static void putString(Context context, String key, String value) {
        sp(context).edit().putString(key, value).apply();
    }
}
