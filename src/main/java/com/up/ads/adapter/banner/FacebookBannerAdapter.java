/*
 * Loads an Audience Network banner into an AdView that is created on the first load with the
 * configured placement and reused until destroy. Each load attaches a listener tied to that call's
 * callback, marks the load start and calls loadAd. Success stamps loadTime, and both success and
 * error clear the shared loading flag before reporting. Clicks go to the banner listener, and
 * impression events are ignored.
 */
package com.up.ads.adapter.banner;

import android.text.TextUtils;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.up.ads.UPAdsSdk;
import com.up.ads.adapter.common.AdPlatform;
import com.up.ads.adapter.common.AdType;
import com.up.ads.adapter.factory.AdLoadCallback;
import com.up.ads.tool.AdLog;

public class FacebookBannerAdapter extends BannerAdapter {
    private AdView adView;

    @Override
    public String getPlatformName() {
        return AdPlatform.FACEBOOK.getPlatformName();
    }

    @Override
    public void loadAd(final AdLoadCallback callback) {
        if (affInfo == null) {
            AdLog.error("FacebookBannerAdapter mAffInfo == null");
            return;
        }
        // An empty placementSuffix stops the load with only a log entry; the callback is not
        // invoked.
        if (TextUtils.isEmpty(affInfo.placementSuffix)) {
            AdLog.error("FacebookBannerAdapter 配置有错，请检查配置参数");
            return;
        }

        String placementId = affInfo.placementSuffix;
        // Placement id and size are baked into the view at construction, so later config or type
        // changes apply only after destroy.
        if (adView == null) {
            if (adType == AdType.RECTANGLE) {
                adView = new AdView(UPAdsSdk.getContext(), placementId, AdSize.RECTANGLE_HEIGHT_250);
            } else if (adType == AdType.BANNER) {
                adView = new AdView(UPAdsSdk.getContext(), placementId, AdSize.BANNER_HEIGHT_50);
            } else {
                // Any type other than RECTANGLE or BANNER is requested with the INTERSTITIAL size.
                adView = new AdView(UPAdsSdk.getContext(), placementId, AdSize.INTERSTITIAL);
            }
        }

        adView.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                AdLog.debug("Banner failed callback from " + getPlatformName());
                loading = false;
                if (callback != null) {
                    // Only the SDK's error message is reported, with no error code.
                    callback.onFailed("FacebookBannerAdapter failed with message: " + adError.getErrorMessage());
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                AdLog.debug("Banner loaded callback from " + getPlatformName());
                loadTime = System.currentTimeMillis();
                loading = false;
                if (callback != null) {
                    callback.onLoaded();
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                AdLog.debug("Banner clicked callback from " + getPlatformName());
                if (listener != null) {
                    listener.onClicked();
                }
            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        // Marking happens before loadAd so loadStartTime precedes any listener call.
        markLoading();
        adView.loadAd();
    }

    @Override
    public View getView() {
        return adView;
    }

    @Override
    public void destroy() {
        // Unlike the other adapters, no try block wraps the SDK's destroy here, so an exception
        // from it reaches the caller.
        loading = false;
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
    }
}
