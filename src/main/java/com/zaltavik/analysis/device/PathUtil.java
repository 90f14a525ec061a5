/*
 * Returns the parent of the app's external files directory, or an empty string when external
 * storage is unavailable.
 */
package com.zaltavik.analysis.device;

import android.content.Context;

import java.io.File;

public class PathUtil {

    /** 应用在外部存储上的数据目录 */
    public static String getDataDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        return dir == null ? "" : dir.getParent();
    }
}
