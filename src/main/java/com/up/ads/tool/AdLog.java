/*
 * Writes SDK log lines under a shared tag that can be replaced. verbose and debug print only when
 * UPAdsSdk.isDebuggable() is true, and the dev methods log under the tag plus "_dev", for example
 * "AdsSdk_dev".
 */
package com.up.ads.tool;

import android.util.Log;

import com.up.ads.UPAdsSdk;

/**
 * 广告 SDK 日志：debug/verbose 只在调试模式输出，dev* 是给接入开发者看的提示
 */
public class AdLog {

    /**
     * setTag changes this for every later line, including the "_dev" variants.
     */
    private static String tag = "AdsSdk";

    public static void setTag(String newTag) {
        tag = newTag;
    }

    public static void verbose(String msg) {
        // String.valueOf turns a null message into "null", so Log never receives null.
        if (UPAdsSdk.isDebuggable()) Log.v(tag, String.valueOf(msg));
    }

    public static void debug(String msg) {
        if (UPAdsSdk.isDebuggable()) Log.d(tag, String.valueOf(msg));
    }

    public static void info(String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void warn(String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void devResult(String msg) {
        Log.i(tag + "_dev", String.valueOf(msg));
    }

    public static void devWarn(String msg) {
        Log.w(tag + "_dev", String.valueOf(msg));
    }

    public static void devError(String msg) {
        Log.e(tag + "_dev", String.valueOf(msg));
    }
}
