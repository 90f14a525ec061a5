/*
 * Wraps one placement's JSON: the constructor parses the "affs" array once into affiliate infos,
 * while every other getter reads the JSON on each call with a default, so later changes to the
 * JSONObject show through the getters but not through the affiliate list.
 */
package com.up.ads.manager.config;

import com.up.ads.adapter.common.AdType;
import com.up.ads.adapter.common.AffiliateInfo;
import com.up.ads.manager.trigger.AdTriggerConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 一个广告位的配置：类型、名字、广告 id、联盟列表与加载规则
 */
public class AdConfig {

    protected final JSONObject json;
    private final AdType adType;
    private final ArrayList<AffiliateInfo> affInfoList = new ArrayList<AffiliateInfo>();

    public AdConfig(AdType adType, JSONObject json) {
        this.adType = adType;
        this.json = json;
        JSONArray affs = json.optJSONArray("affs");
        // A missing "affs" array leaves the list empty; the null check sits in the loop condition.
        for (int i = 0; affs != null && i < affs.length(); i++) {
            JSONObject aff = affs.optJSONObject(i);
            AffiliateInfo info = new AffiliateInfo(adType);
            info.name = aff.optString("name");
            info.platformName = aff.optString("platform");
            info.placementId = aff.optString("placement_id");
            info.appId = aff.optString("app_id");
            info.appKey = aff.optString("app_key");
            info.bidderId = aff.optString("bidder_id");
            info.autoClose = aff.optBoolean("auto_close");
            // Without an explicit priority the array index is used: the third entry gets 2.
            info.priority = aff.optInt("priority", i);
            info.placementSuffix = aff.optString("placement_suffix");
            info.playableSuffix = aff.optString("playable_suffix");
            info.networkSuffix = aff.optString("network_suffix");
            // Default null, so a missing "ads" key gives null rather than the empty string the
            // other fields get.
            info.extraInfo = aff.optString("ads", null);
            affInfoList.add(info);
        }
    }

    /** 配置表中的 key：类型_名字 */
    public String getKey() {
        // The type's string form, an underscore, then the name; strategies and show counters are
        // keyed by this value.
        return adType + "_" + getName();
    }

    public String getName() {
        return json.optString("name");
    }

    public AdType getAdType() {
        return adType;
    }

    public String getAdId() {
        return json.optString("ad_id");
    }

    public ArrayList<AffiliateInfo> getAffInfoList() {
        return affInfoList;
    }

    /** 同时加载的联盟数：-1 全部 */
    public int getParallelCount() {
        // Missing means -1, meaning all configured networks load at once.
        return json.optInt("parallel", -1);
    }

    public long getPreloadDelay() {
        return json.optLong("preload_delay", 0);
    }

    public boolean isOnlyWifi() {
        return json.optBoolean("only_wifi", false);
    }

    /** 展示时机，没有配置时为 null */
    public AdTriggerConfig getTriggerConfig() {
        JSONObject trigger = json.optJSONObject("trigger");
        // A new AdTriggerConfig is built on every call.
        return trigger == null ? null : new AdTriggerConfig(trigger);
    }

    /** boot：启动场景的广告位 */
    public String getCondition() {
        return json.optString("condition");
    }

    /** 调用展示后，在最小与最大延迟之间随机等待再展示 */
    public long getShowDelayMin() {
        return json.optLong("show_delay_min", 0);
    }

    public long getShowDelayMax() {
        // The maximum defaults to the minimum, so configuring only the minimum gives a fixed
        // delay.
        return json.optLong("show_delay_max", getShowDelayMin());
    }

    /** 关闭广告后提示去广告（每天一次） */
    public boolean isShowRemoveAdMsg() {
        return json.optBoolean("remove_ad_msg", false);
    }

    public int getMaxDailyShows() {
        // 0 means no daily limit, since AdShowLimiter treats values of 0 or below that way.
        return json.optInt("max_daily", 0);
    }

    public long getMinShowInterval() {
        // Milliseconds between shows; the default 0 lets any show pass the interval check.
        return json.optLong("min_interval", 0);
    }
}
