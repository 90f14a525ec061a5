/*
 * Pair of callbacks that report, by placement id, whether an interstitial loaded or failed.
 */
package com.up.ads.wrapper.interstitial;

public interface UPInterstitialLoadCallback {
    void onLoadSuccessed(String placementId);

    void onLoadFailed(String placementId);
}
