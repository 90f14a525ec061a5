/*
 * Exit-ad variant that reports its display type as "single" and caps the number of ads it holds at
 * one.
 */
package com.up.ads.adapter.exit.inner.single;

import android.content.Context;

import com.up.ads.adapter.exit.inner.InnerExitAd;

/**
 * 单个大图的自有退出广告
 */
public class InnerSingleExitAd extends InnerExitAd {

    public InnerSingleExitAd(Context context) {
        super(context);
    }

    @Override
    public String getDisplayType() {
        return "single";
    }

    @Override
    protected int maxAds() {
        return 1;
    }
}
