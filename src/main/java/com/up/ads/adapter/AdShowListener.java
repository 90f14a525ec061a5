/*
 * Callbacks an adapter fires as a shown ad opens, is clicked, closes or completes.
 */
package com.up.ads.adapter;

/**
 * 广告展示过程的回调
 */
public interface AdShowListener {
    void onAdOpened();

    void onAdClicked();

    void onAdClosed();

    /** 视频播放完成 */
    void onAdCompleted();
}
