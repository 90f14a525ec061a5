package com.zaltavik.analysis.sdk.api;

/**
 * SDK 的全局开关
 */
public class SdkConfig {
    /** 输出日志 */
    public static boolean logEnabled;
    /** 输出详细日志 */
    public static boolean verboseLogEnabled;
    /** 调试模式（数据目录下有 log.txt 时打开） */
    public static boolean debugMode;
    /** 海外服务器 */
    public static boolean isForeign = true;
}
