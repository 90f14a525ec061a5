/*
 * Starts auto-loading every configured interstitial, rewarded-video and exit placement, unless the
 * config manager has preloading turned off.
 */
package com.up.ads.preload;

import com.up.ads.UPAdsSdk;
import com.up.ads.adapter.common.AdType;
import com.up.ads.manager.config.AdConfig;
import com.up.ads.manager.config.AdConfigManager;
import com.up.ads.manager.strategy.RequestStrategyFactory;

/**
 * 预加载配置中的插屏、激励视频与退出广告位
 */
public class AdPreloader {

    public static void preload() {
        AdConfigManager manager = AdConfigManager.getInstance();
        if (!manager.preloadEnabled) {
            return;
        }
        for (AdConfig config : manager.getConfigs()) {
            AdType type = config.getAdType();
            if (type == AdType.INTERSTITIAL || type == AdType.REWARDVIDEO || type == AdType.EXIT) {
                // Goes through the factory so preloading and later show calls share the same
                // cached strategy for each placement.
                RequestStrategyFactory.create(config).startAutoLoad(UPAdsSdk.getContext());
            }
        }
    }
}
