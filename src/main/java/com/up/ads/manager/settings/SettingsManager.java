/*
 * Holds the global settings object from the latest config together with its version; update swaps
 * both, and every getter reads the current object with a default.
 */
package com.up.ads.manager.settings;

import com.up.ads.adapter.common.AdType;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

/**
 * 配置中的全局设置
 */
public class SettingsManager {

    private static final SettingsManager instance = new SettingsManager();
    /**
     * volatile so a swap by update is seen by readers on other threads; the two fields are
     * assigned one after the other, not as a unit.
     */
    private volatile JSONObject settings = new JSONObject();
    private volatile String configVersion = "";

    public static SettingsManager getInstance() {
        return instance;
    }

    public void update(String version, JSONObject newSettings) {
        configVersion = version == null ? "" : version;
        settings = newSettings == null ? new JSONObject() : newSettings;
    }

    public String getConfigVersion() {
        return configVersion;
    }

    public String getLocation() {
        return settings.optString("location");
    }

    public long getAuctionDelay() {
        return settings.optLong("auction_delay", 0);
    }

    public long getBiddingDelay() {
        return settings.optLong("bidding_delay", 0);
    }

    public int getMaxRetryCount() {
        return settings.optInt("max_retry", 3);
    }

    /** 第 retryIndex 次重试前的等待：配置的列表，超出时用最后一项 */
    public long getRetryDelay(int retryIndex) {
        JSONArray delays = settings.optJSONArray("retry_delays");
        if (delays == null || delays.length() == 0) {
            // Without a list, waits grow linearly: retry 0 waits 10000 ms, retry 2 waits 30000 ms.
            return 10000L * (retryIndex + 1);
        }
        // Example: a list [5000, 20000] gives 5000 for retry 0 and 20000 for retry 1 and every
        // later retry.
        return delays.optLong(Math.min(retryIndex, delays.length() - 1));
    }

    /** 初始化后多久开始预加载该类型的广告 */
    public long getPreloadDelay(AdType type) {
        JSONObject delays = settings.optJSONObject("preload_delay");
        // Looks up the lower-cased type string, so a type printing as INTERSTITIAL reads the
        // "interstitial" entry.
        return delays == null ? 0 : delays.optLong(type.toString().toLowerCase(Locale.US), 0);
    }

    public boolean isReadyTrackingEnabled() {
        return settings.optBoolean("ready_tracking", false);
    }
}
