/*
 * Plain holder of analytics settings and user identifiers; fields are public and set directly,
 * with no checks or computed defaults.
 */
package com.up.ads.analysis.controller;

import java.util.Map;

/**
 * 统计的配置与用户信息
 */
public class AnalysisConfig {
  public String appKey;
  public String initCustomerId;
  public String customerId;
  public String userId;
  public int versionCode;
  public long lastCheckinTime;
  public boolean privacyDisabled;
  public Map<String, Object> sqlConfig;
}
