/*
 * Collects device and app values for request parameters, partly from Android APIs and partly from
 * DeviceInfo and the tracking parameter map.
 */
package com.up.ads.tool;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.zaltavik.analysis.device.DeviceInfo;

import java.util.UUID;

/**
 * 设备信息
 */
public class DeviceInfoHelper {

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** 设备 id：由 Android id 与机型得出 */
    public static String getDeviceId(Context context) {
        // Builds a name-based UUID from "androidId/model", so the same Android id and model always
        // give the same id. A null Android id enters as the text "null".
        return UUID.nameUUIDFromBytes((getAndroidId(context) + "/" + Build.MODEL).getBytes()).toString();
    }

    public static int getVersionCode(Context context) {
        return DeviceInfo.getVersionCode(context);
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returning "" spares callers a null check when the package lookup fails.
            return "";
        }
    }

    public static String getBuildModel() {
        return Build.MODEL;
    }

    /** wifi、mobile 或 none */
    public static String getNetWorkType(Context context) {
        int type = DeviceInfo.getNetworkType(context);
        // The DeviceInfo code 1 maps to "wifi", 2 maps to "mobile", and every other value maps to
        // "none".
        return type == 1 ? "wifi" : type == 2 ? "mobile" : "none";
    }

    public static String getGaid(Context context) {
        // This key is absent after removePrivacyInfoConfigDefined, in which case "" is returned.
        String gaid = TrackingHelper.CONFIG_MAP.get("__gaid");
        return gaid == null ? "" : gaid;
    }
}
