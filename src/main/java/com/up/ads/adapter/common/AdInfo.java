/*
 * A plain holder for the ad on display: affiliate info, network, platform, placement and display
 * type, all strings.
 */
package com.up.ads.adapter.common;

/**
 * 展示中的广告：联盟配置名、联盟、平台、广告位与展示方式
 */
public class AdInfo {
    public String affInfo;
    public String network;
    public String platform;
    public String placement;
    public String displayType;
}
