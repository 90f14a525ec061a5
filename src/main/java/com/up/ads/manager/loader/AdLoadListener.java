/*
 * Load outcomes delivered per affiliate to a request strategy, including a bid price when bidding.
 */
package com.up.ads.manager.loader;

/**
 * 请求策略收到的加载结果
 */
public interface AdLoadListener<T> {
    void onLoaded(T affInfo);

    void onBidding(T affInfo, double price);

    void onError(T affInfo, String message);
}
