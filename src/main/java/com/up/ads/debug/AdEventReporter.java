/*
 * Keeps an in-memory log of at most 200 recent ad events shared by the SDK and all placements:
 * every public method ends in add, which writes the line to AdLog and appends a placement and
 * message pair, and getRecords filters that shared list by placement for the debug screen.
 */
package com.up.ads.debug;

import com.up.ads.tool.AdLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 调试事件：输出并保存 SDK 与各广告位最近的事件，调试界面列出它们
 */
public class AdEventReporter {

    /**
     * The cap is over all placements together, so a busy placement can push out another
     * placement's older events.
     */
    private static final int MAX_RECORDS = 200;
    private static final List<String[]> records = new ArrayList<String[]>();

    /** SDK 的全局事件 */
    public static void record(String message) {
        // "sdk" is the placement key under which getRecords finds these global events.
        add("sdk", message);
    }

    /** 广告位的事件 */
    public static void log(String message, String placement) {
        add(placement, message);
    }

    /** 广告位的结果 */
    public static void report(String message, String placement) {
        add(placement, message);
    }

    public static void reportLoadResult(boolean success, String placement, String affInfo, String message, String requestId) {
        add(placement, (success ? "load success" : "load failed") + event(affInfo, message, requestId));
    }

    public static void reportWillShow(String placement, String affInfo, String message, String requestId) {
        add(placement, "will show" + event(affInfo, message, requestId));
    }

    public static void reportDisplayed(String placement, String affInfo, String message, String requestId) {
        add(placement, "displayed" + event(affInfo, message, requestId));
    }

    public static void reportClicked(String placement, String affInfo, String message, String requestId) {
        add(placement, "clicked" + event(affInfo, message, requestId));
    }

    public static void reportClosed(String placement, String affInfo, String message, String requestId) {
        add(placement, "closed" + event(affInfo, message, requestId));
    }

    /** 游戏（插件）报告的展示、点击、关闭 */
    public static void reportDidShow(String placement, String affInfo, String message, String requestId) {
        add(placement, "game did show" + event(affInfo, message, requestId));
    }

    public static void reportDidClick(String placement, String affInfo, String message, String requestId) {
        add(placement, "game did click" + event(affInfo, message, requestId));
    }

    public static void reportDidClose(String placement, String affInfo, String message, String requestId) {
        add(placement, "game did close" + event(affInfo, message, requestId));
    }

    private static String event(String affInfo, String message, String requestId) {
        // Example: affInfo "a", requestId "r1" and message "ok" give " [a, r1] ok"; null arguments
        // print as "null".
        return " [" + affInfo + ", " + requestId + "] " + message;
    }

    private static void add(String placement, String message) {
        AdLog.info("[" + placement + "] " + message);
        // Every read and write locks the list, so getRecords never iterates while an entry is
        // being added or removed.
        synchronized (records) {
            // Drops the oldest entry first; ArrayList.remove(0) shifts all remaining entries down.
            if (records.size() >= MAX_RECORDS) records.remove(0);
            records.add(new String[]{placement, message});
        }
    }

    /** 某个广告位（或 "sdk"）的事件，旧的在前 */
    public static List<String> getRecords(String placement) {
        List<String> result = new ArrayList<String>();
        synchronized (records) {
            for (String[] record : records) {
                // Exact, case-sensitive match on the stored placement name.
                if (record[0].equals(placement)) result.add(record[1]);
            }
        }
        // A new list is returned, so callers can use it outside the lock.
        return result;
    }
}
