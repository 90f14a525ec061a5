/*
 * Debug event recording follows the SDK's debuggable flag and nothing else.
 */
package com.up.ads.debug;

import com.up.ads.UPAdsSdk;

/**
 * 调试事件记录开关：调试模式打开
 */
public class LogSwitch {

    public static boolean isEnabled() {
        return UPAdsSdk.isDebuggable();
    }
}
