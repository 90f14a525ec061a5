/*
 * Loads an AdMob banner into one AdView, which is built on the first call and reused by later
 * loads. loadAd checks the affiliate config and builds a request that carries a privacy flag. It
 * then installs a fresh listener bound to the current callback, marks the load start and asks the
 * view to load. The listener clears the shared loading flag, records loadTime on success, and
 * forwards results to the callback and clicks to the banner listener. destroy releases the view,
 * so the next load creates a new one.
 */
package com.up.ads.adapter.banner;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.up.ads.UPAdsSdk;
import com.up.ads.adapter.common.AdPlatform;
import com.up.ads.adapter.common.AdType;
import com.up.ads.adapter.factory.AdLoadCallback;
import com.up.ads.tool.AccessPrivacyInfoManager;
import com.up.ads.tool.AdLog;

public class AdmobBannerAdapter extends BannerAdapter {
    private AdView adView;

    @Override
    public String getPlatformName() {
        return AdPlatform.ADMOB.getPlatformName();
    }

    @Override
    public void loadAd(final AdLoadCallback callback) {
        // Without config, or with an empty placementSuffix, the method only logs and returns, so
        // the callback is never invoked and loading stays unchanged.
        if (affInfo == null) {
            AdLog.error("AdmobBannerAdapter mAffInfo == null");
            return;
        }
        if (TextUtils.isEmpty(affInfo.placementSuffix)) {
            AdLog.error("AdmobBannerAdapter 配置有错，请检查配置参数");
            return;
        }

        // When the user has not accepted the privacy info, "npa" set to "1" asks AdMob for
        // non-personalized ads; otherwise the extras bundle is sent empty.
        Bundle bundle = new Bundle();
        if (!AccessPrivacyInfoManager.isPrivacyInfoAccepted(UPAdsSdk.getContext())) {
            bundle.putString("npa", "1");
        }

        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, bundle)
                .build();
        // The ad unit id and size are fixed only when the view is created, so a later change to
        // placementSuffix or adType takes effect only after destroy.
        if (adView == null) {
            adView = new AdView(UPAdsSdk.getContext());

            adView.setAdUnitId(affInfo.placementSuffix);
            if (adType == AdType.RECTANGLE) {
                adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
            } else if(adType == AdType.BANNER) {
                adView.setAdSize(AdSize.BANNER);
            } else {
                // Any type other than RECTANGLE or BANNER falls back to a smart banner.
                adView.setAdSize(AdSize.SMART_BANNER);
            }
        }

        // The listener is replaced on every call, so results go to the newest callback even though
        // the view is reused.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                AdLog.debug("Banner loaded callback from " + getPlatformName());
                loadTime = System.currentTimeMillis();
                loading = false;
                if (callback != null) {
                    callback.onLoaded();
                }
            }

            @Override
            public void onAdFailedToLoad(int i) {
                AdLog.debug("Banner failed callback from " + getPlatformName());
                loading = false;
                if (callback != null) {
                    callback.onFailed("AdmobBannerAdapter failed with code: " + i);
                }
            }

            // Leaving the application is the event this adapter reports as a click.
            @Override
            public void onAdLeftApplication() {
                AdLog.debug("Banner clicked callback from " + getPlatformName());
                if (listener != null) {
                    listener.onClicked();
                }
            }
        });
        // markLoading runs before loadAd so loadStartTime is set before any listener callback can
        // clear the flag.
        markLoading();
        adView.loadAd(adRequest);
    }

    @Override
    public View getView() {
        return adView;
    }

    @Override
    public void destroy() {
        // Any Throwable from the SDK's destroy is swallowed; loading is cleared before the view is
        // touched.
        try {
            loading = false;
            if (adView != null) {
                adView.destroy();
                adView = null;
            }
        } catch (Throwable throwable) {
        }
    }
}
