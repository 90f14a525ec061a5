package com.up.ads.debug;

import com.up.ads.tool.AdLog;

/**
 * 调试事件：在调试模式下输出 SDK 与各广告位的事件
 */
public class AdEventReporter {

    /** SDK 的全局事件 */
    public static void record(String message) {
        AdLog.info("[sdk] " + message);
    }

    /** 广告位的事件 */
    public static void log(String message, String placement) {
        AdLog.info("[" + placement + "] " + message);
    }

    /** 广告位的结果 */
    public static void report(String message, String placement) {
        AdLog.info("[" + placement + "] " + message);
    }
}
