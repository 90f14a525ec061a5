/*
 * Loads an Amazon banner into an AdLayout that is created on the first load and reused until
 * destroy. Each load registers the app key from playableSuffix, attaches a listener bound to that
 * call's callback, marks the load start and calls loadAd. A successful load stamps loadTime, and
 * both success and failure clear the shared loading flag before reporting to the callback. Expand,
 * collapse and dismiss events are ignored, and no click is reported to the banner listener.
 */
package com.up.ads.adapter.banner;

import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdSize;
import com.up.ads.UPAdsSdk;
import com.up.ads.adapter.common.AdPlatform;
import com.up.ads.adapter.common.AdType;
import com.up.ads.adapter.factory.AdLoadCallback;
import com.up.ads.tool.AdLog;

public class AmazonBannerAdapter extends BannerAdapter {
    private AdLayout adLayout;

    @Override
    public String getPlatformName() {
        return AdPlatform.AMAZON.getPlatformName();
    }

    @Override
    public void loadAd(final AdLoadCallback callback) {
        if (affInfo == null) {
            AdLog.error("AmazonBannerAdapter mAffInfo == null");
            return;
        }
        // Here the required field is playableSuffix, not placementSuffix; an empty value stops the
        // load with only a log entry.
        if (TextUtils.isEmpty(affInfo.playableSuffix)) {
            AdLog.error("AmazonBannerAdapter 配置有错，请检查配置参数");
            return;
        }

        // The app key is registered globally on every load, before the layout exists, so it is in
        // place when loadAd runs.
        AdRegistration.setAppKey(affInfo.playableSuffix);
        if (adLayout == null) {
            // The layout fills its parent in both directions; the AdSize chosen below decides what
            // size is requested.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            if (adType == AdType.RECTANGLE) {
                adLayout = new AdLayout(UPAdsSdk.getContext(), AdSize.SIZE_300x250);
            } else {
                // Every type other than RECTANGLE, BANNER included, gets the 320x50 size.
                adLayout = new AdLayout(UPAdsSdk.getContext(), AdSize.SIZE_320x50);
            }
            adLayout.setLayoutParams(params);
        }

        adLayout.setListener(new AdListener() {
            @Override
            public void onAdLoaded(Ad ad, AdProperties adProperties) {
                AdLog.debug("Banner loaded callback from " + getPlatformName());
                loadTime = System.currentTimeMillis();
                loading = false;
                if (callback != null) {
                    callback.onLoaded();
                }
            }

            @Override
            public void onAdFailedToLoad(Ad ad, AdError adError) {
                AdLog.debug("Banner failed callback from " + getPlatformName());
                loading = false;
                if (callback != null) {
                    // The failure text carries both the SDK error code and its message.
                    callback.onFailed("AmazonBannerAdapter failed with code: " + adError.getCode()
                    + " message: " + adError.getMessage());
                }
            }

            @Override
            public void onAdExpanded(Ad ad) {

            }

            @Override
            public void onAdCollapsed(Ad ad) {

            }

            @Override
            public void onAdDismissed(Ad ad) {

            }
        });
        // Load start is marked just before loadAd, so the one-minute staleness check in
        // isStillLoading measures from this call.
        markLoading();
        adLayout.loadAd();
    }

    @Override
    public View getView() {
        return adLayout;
    }

    @Override
    public void destroy() {
        // Clears loading and drops the layout so the next load builds a new one; a Throwable
        // thrown by the SDK's destroy is swallowed.
        try {
            loading = false;
            if (adLayout != null) {
                adLayout.destroy();
                adLayout = null;
            }
        } catch (Throwable throwable) {
        }
    }
}
