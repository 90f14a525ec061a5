/*
 * Static wrapper over one private SharedPreferences file; init must run first, and until then
 * reads return null or 0 and writes are dropped without error.
 */
package com.up.ads.analysis.util.store;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 广告统计的键值存储
 */
public class KeyValueStore {

    private static SharedPreferences prefs;

    /**
     * Synchronized together with the null check so concurrent first calls open the preferences
     * once; the application context avoids keeping an activity alive.
     */
    public static synchronized void init(Context context) {
        if (prefs == null) {
            prefs = context.getApplicationContext().getSharedPreferences("up_ads_analysis", Context.MODE_PRIVATE);
        }
    }

    public static boolean isInitialized() {
        return prefs != null;
    }

    public static String getString(String key) {
        return prefs == null ? null : prefs.getString(key, null);
    }

    public static void putString(String key, String value) {
        // apply writes to disk asynchronously, while the new value is visible to reads in this
        // process right away.
        if (prefs != null) prefs.edit().putString(key, value).apply();
    }

    public static int getInt(String key) {
        return prefs == null ? 0 : prefs.getInt(key, 0);
    }

    public static void putInt(String key, int value) {
        if (prefs != null) prefs.edit().putInt(key, value).apply();
    }

    public static long getLong(String key) {
        return prefs == null ? 0 : prefs.getLong(key, 0);
    }

    public static void putLong(String key, long value) {
        if (prefs != null) prefs.edit().putLong(key, value).apply();
    }
}
