/*
 * Contract for loading and serving ads for one placement: configured by setConfig, filled by
 * requestAd or startAutoLoad, and drained by peek and onAdShown.
 */
package com.up.ads.manager.strategy;

import android.content.Context;

import com.up.ads.adapter.AdAdapter;
import com.up.ads.manager.config.AdConfig;

import java.util.HashSet;

/**
 * 一个广告位的联盟请求策略
 */
public interface RequestStrategy<T extends AdAdapter> {

    void setConfig(AdConfig config);

    /** 取一个可展示的广告；loadIfEmpty 时随后补充加载 */
    T peek(Context context, String platform, boolean loadIfEmpty);

    /** 已可展示的联盟名 */
    HashSet<String> getReadyAffNames();

    /** 立即补充加载 */
    void requestAd(Context context);

    /** 按配置的延时开始自动加载 */
    void startAutoLoad(Context context);

    /** 广告已展示：移出已加载的列表与竞价请求 */
    void onAdShown(T adapter, String requestId);
}
