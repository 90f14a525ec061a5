/*
 * Mutable holder of app identity, user ids, privacy flag, config and extra event parameters; its
 * public fields are read and written directly by other classes.
 */
package com.zaltavik.analysis.controller;

import java.util.Map;

/**
 * 应用与用户的信息
 */
public class AppInfo {
    public String productId;
    public String channelId;
    public int versionCode;
    public String userId;
    public String customerId;
    public String createTime;
    public boolean disableAccessPrivacy;
    public long lastCheckInTime;
    public Map<String, Object> configMap;
    public Map<String, String> extParams;
}
