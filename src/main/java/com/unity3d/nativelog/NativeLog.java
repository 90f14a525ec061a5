/*
 * Static helpers that pass a tag and message straight to Android's debug, error and warning log
 * levels.
 */
package com.unity3d.nativelog;

import android.util.Log;

public class NativeLog
{
    public NativeLog()
    {
    }

    public static void Log(String tag, String msg)
    {
        Log.d(tag, msg);
    }

    public static void LogError(String tag, String msg)
    {
        Log.e(tag, msg);
    }

    public static void LogWarning(String tag, String msg)
    {
        Log.w(tag, msg);
    }
}
