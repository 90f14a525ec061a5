/*
 * An interstitial ad for one placement, built on UPInterstitialWrapper; its static helper opens
 * AdDebugActivity for the INTERSTITIAL ad type.
 */
package com.up.ads;

import android.app.Activity;

import com.up.ads.adapter.common.AdType;
import com.up.ads.debug.AdDebugActivity;
import com.up.ads.wrapper.interstitial.UPInterstitialWrapper;

/**
 * 插屏广告
 */
public class UPInterstitialAd extends UPInterstitialWrapper {

    public UPInterstitialAd(Activity activity, String placement) {
        super(activity, placement);
    }

    /** 打开插屏广告的调试界面 */
    public static void showInterstitialDebugActivity(Activity activity) {
        AdDebugActivity.show(activity, AdType.INTERSTITIAL);
    }
}
