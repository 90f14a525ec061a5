/*
 * Saves and loads a text file by name in the app's internal files directory through DeviceInfo. A
 * null context skips the write or returns null on read, and null content is not written.
 */
package com.up.ads.tool.utils;

import android.content.Context;

import com.zaltavik.analysis.device.DeviceInfo;

import java.io.File;

public class StringUtils {

    public static void saveStringToFile(Context context, String name, String content) {
        if (context != null && content != null) {
            DeviceInfo.writeFile(content, new File(context.getFilesDir(), name));
        }
    }

    public static String readStringFromFile(Context context, String name) {
        return context == null ? null : DeviceInfo.readFile(new File(context.getFilesDir(), name));
    }
}
