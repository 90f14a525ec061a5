/*
 * Reports network connectivity, and treats a null context as offline.
 */
package com.up.channel;

import android.content.Context;

import com.zaltavik.analysis.device.DeviceInfo;

public class Util {

    public static boolean isNetworkAvailable(Context context) {
        return context != null && DeviceInfo.isNetworkConnected(context);
    }
}
