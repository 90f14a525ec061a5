/*
 * Callbacks for an exit ad: shown, ad click, close, and its three buttons.
 */
package com.up.ads.adapter.exit;

/**
 * 退出广告的回调
 */
public interface ExitAdListener {
    void onAdShown();

    void onAdClicked();

    void onAdClosed();

    void onExitClicked();

    void onCancelClicked();

    void onMoreClicked();
}
