package com.up.ads.unity;

import android.util.Log;

import com.up.ads.UPAdsSdk;

/**
 * Unity 插件的入口
 */
public class PolyProxy {

    private static volatile boolean unityGame;

    /** 游戏经由 Unity 插件接入（插件交来了游戏的 Activity） */
    public static boolean isUnityGame() {
        return unityGame;
    }

    public static void unityLogi(String tag, String msg) {
        if (UPAdsSdk.isDebuggable()) {
            Log.i(tag, msg);
        }
    }
}
