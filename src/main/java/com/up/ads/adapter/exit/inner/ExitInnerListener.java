/*
 * Adds load-outcome callbacks to ExitAdListener; InnerExitAd posts one of them to the main thread
 * after each loadAd.
 */
package com.up.ads.adapter.exit.inner;

import com.up.ads.adapter.exit.ExitAdListener;

/**
 * 自有退出广告的回调：加载结果与展示过程
 */
public interface ExitInnerListener extends ExitAdListener {
    void onAdLoaded();

    void onAdLoadFailed(int code);
}
