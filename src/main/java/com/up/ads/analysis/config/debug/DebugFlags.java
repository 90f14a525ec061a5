package com.up.ads.analysis.config.debug;

/**
 * 调试开关
 */
public class DebugFlags {
    /** 输出调试日志（setDebuggable，或数据目录下有 log.txt） */
    public static boolean debugEnabled;
    /** 输出详细日志 */
    public static boolean verbose;
}
