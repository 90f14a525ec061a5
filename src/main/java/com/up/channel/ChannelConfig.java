package com.up.channel;

/**
 * 渠道配置
 */
public class ChannelConfig {
    /** 海外（true）或国内服务器 */
    public static boolean isForeign = true;
}
