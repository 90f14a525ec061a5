/*
 * Callback an adapter uses to report the outcome of one load, tagged with the ad key.
 */
package com.up.ads.manager.load;

/**
 * 适配器加载的结果，以广告的 key 标识
 */
public interface AdLoadListener {
    void onLoadSuccess(String adKey);

    void onLoadFailed(String adKey, String message);
}
