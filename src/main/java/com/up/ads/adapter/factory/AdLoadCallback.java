/*
 * Result of a banner load: success, or failure with a message.
 */
package com.up.ads.adapter.factory;

/**
 * 横幅广告加载的结果
 */
public interface AdLoadCallback {
    void onLoaded();

    void onFailed(String message);
}
