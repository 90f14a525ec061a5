/*
 * Static helpers that read device and process facts from the Android framework: the process name
 * and its MD5, the network type, the app version code, and a device key. The device key falls back
 * to a random id kept through PreferenceUtil. getGaid and the stored device key depend on
 * PreferenceUtil.init having run. Before that, getGaid returns null, and getDeviceKey without an
 * Android id returns a fresh random id on each call without saving it. readFile and writeFile are
 * UTF-8 file helpers that swallow their errors.
 */
package com.zaltavik.analysis.device;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.zaltavik.analysis.device.prefs.PreferenceUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * 设备与进程信息
 */
public class DeviceInfo {

    public static String getProcessNameMd5(Context context) {
        return md5(getProcessName(context));
    }

    private static String getProcessName(Context context) {
        // Application.getProcessName exists only from API 28. Older versions and an empty name
        // fall back to the package name, so on those versions isMainProcess is always true.
        String name = Build.VERSION.SDK_INT >= 28 ? Application.getProcessName() : null;
        return TextUtils.isEmpty(name) ? context.getPackageName() : name;
    }

    public static boolean isMainProcess(Context context) {
        return context.getPackageName().equals(getProcessName(context));
    }

    /** 已获取的 Google 广告 id（IdFetcher 取得后保存） */
    public static String getGaid(Context context) {
        // The context is unused; the value comes from PreferenceUtil and is null until stored or
        // before init.
        return PreferenceUtil.getString("gaid");
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup reports version 0.
            return 0;
        }
    }

    public static boolean isNetworkConnected(Context context) {
        return getNetworkType(context) != 0;
    }

    /** 0 无网络，1 wifi，2 移动网络 */
    public static int getNetworkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // Having no active network and having one that is not yet connected both count as 0.
            if (info == null || !info.isConnected()) {
                return 0;
            }
            // Any type other than wifi, such as ethernet as well as mobile, reports 2.
            return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
        } catch (Exception e) {
            // A missing ConnectivityManager, which fails with a NullPointerException, or a
            // SecurityException also gives 0.
            return 0;
        }
    }

    public static String generateRandomId() {
        // Produces 32 hex characters: the 36-character UUID with its four hyphens removed.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** 设备标识：Android id，没有时生成一个并保存 */
    public static String getDeviceKey(Context context) {
        // getAndroidId maps null to an empty string, so both cases reach the stored or generated
        // key.
        String key = getAndroidId(context);
        if (TextUtils.isEmpty(key)) {
            key = PreferenceUtil.getString("device_key");
            if (TextUtils.isEmpty(key)) {
                key = generateRandomId();
                PreferenceUtil.putString("device_key", key);
            }
        }
        return key;
    }

    public static String getAndroidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String readFile(File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Reads in 4096-byte chunks until read returns -1. Any I/O error returns null, the
            // same result as a missing file.
            for (int n = in.read(buf); n != -1; n = in.read(buf)) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    public static void writeFile(String content, File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Overwrites the file. A null content throws inside the try and, like any write error,
            // is only printed.
            out.write(content.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                // %02x gives two lowercase hex digits per byte, so the 16-byte digest becomes 32
                // characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // If hashing fails, the plain text is returned, so callers may receive an unhashed
            // process name.
            return text;
        }
    }
}
