/*
 * Callbacks reporting when an interstitial ad is displayed, clicked and closed.
 */
package com.up.ads.wrapper.interstitial;

public interface UPInterstitialAdListener {
    void onClicked();

    void onClosed();

    void onDisplayed();
}
