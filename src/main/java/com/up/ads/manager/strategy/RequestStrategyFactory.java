/*
 * Caches one strategy per placement key and re-applies the given config on every call, so callers
 * always get the same strategy with the newest config.
 */
package com.up.ads.manager.strategy;

import com.up.ads.manager.config.AdConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 每个广告位一个请求策略；配置更新时换上新配置
 */
public class RequestStrategyFactory {

    private static final Map<String, RequestStrategy> strategies = new ConcurrentHashMap<String, RequestStrategy>();

    /**
     * Synchronized so two threads asking for a new key do not create two strategies; each new key
     * gets a ParallelRequestStrategy.
     */
    public static synchronized RequestStrategy create(AdConfig config) {
        RequestStrategy strategy = strategies.get(config.getKey());
        if (strategy == null) {
            strategy = new ParallelRequestStrategy();
            strategies.put(config.getKey(), strategy);
        }
        strategy.setConfig(config);
        return strategy;
    }
}
