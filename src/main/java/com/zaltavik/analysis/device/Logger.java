/*
 * Writes messages to the Android info log under one fixed tag.
 */
package com.zaltavik.analysis.device;

import android.util.Log;

public class Logger {
    private static final String TAG = "HolaAnalysis";

    public static void log(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }
}
