/*
 * Single callback for a click on a loaded banner ad.
 */
package com.up.ads.adapter.factory;

/**
 * 横幅广告被点击
 */
public interface BannerListener {
    void onClicked();
}
