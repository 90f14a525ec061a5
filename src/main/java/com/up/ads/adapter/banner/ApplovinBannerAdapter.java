/*
 * Loads an AppLovin banner on a background single thread, creating a new AppLovinAdView for every
 * load. loadAd stores the callback in a field and queues a task. The task sets user consent, gets
 * an SDK instance for the configured or fallback key, destroys any previous view and builds one
 * sized for the ad type. The view's load listener stamps loadTime, clears the shared loading flag
 * and reports to the stored callback, and its click listener forwards clicks to the banner
 * listener. Any Throwable inside the task becomes an onFailed report, so it does not propagate out
 * of the queued Runnable.
 */
package com.up.ads.adapter.banner;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.applovin.sdk.AppLovinSdkUtils;
import com.up.ads.UPAdsSdk;
import com.up.ads.adapter.common.AdPlatform;
import com.up.ads.adapter.common.AdType;
import com.up.ads.adapter.factory.AdLoadCallback;
import com.up.ads.tool.AccessPrivacyInfoManager;
import com.up.ads.tool.AdLog;
import com.up.ads.tool.Helper;

public class ApplovinBannerAdapter extends BannerAdapter {
    private AppLovinAdView appLovinView;

    /**
     * Holds the callback of the latest loadAd call; the listeners read it when they fire, so a
     * load that finishes after a newer loadAd reports to the newer callback.
     */
    private AdLoadCallback callback;

    @Override
    public String getPlatformName() {
        return AdPlatform.APPLOVIN.getPlatformName();
    }

    @Override
    public void loadAd(final AdLoadCallback callback) {
        // Only a missing affInfo stops the load here; an empty appKey is handled inside the task
        // by a fallback key.
        if (affInfo == null) {
            AdLog.error("ApplovinBannerAdapter mAffInfo == null");
            return;
        }

        // The callback is stored before queuing so that both the listeners and the catch block
        // below can reach it from the worker thread.
        this.callback = callback;

        // The work runs through Helper.addToSingleThread, so loadAd returns before the SDK is
        // touched and results arrive later through the stored callback.
        Helper.addToSingleThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Consent is passed to AppLovin before getInstance below, so the SDK sees the
                    // current privacy choice for this load.
                    Context context = UPAdsSdk.getContext();
                    //Init privacy data
                    AppLovinPrivacySettings.setHasUserConsent(AccessPrivacyInfoManager.isPrivacyInfoAccepted(context), context);

                    AppLovinSdk sdk = null;
                    if (sdk == null) {
                        // An empty appKey in the config falls back to the key that
                        // AppLovinSdkUtils.retrieveSdkKey returns for this context.
                        String key = affInfo.appKey;
                        if (TextUtils.isEmpty(key)) {
                            key = AppLovinSdkUtils.retrieveSdkKey(context);
                        }
                        sdk = AppLovinSdk.getInstance(key, new AppLovinSdkSettings(), context);
                    }
                    if (sdk != null) {
                        // Each load replaces the view: the old one is destroyed first, so a view
                        // handed out earlier by getView is no longer the current one.
                        if (appLovinView != null) {
                            appLovinView.destroy();
                            appLovinView = null;
                        }
                        if (adType == AdType.RECTANGLE) {
                            // MREC uses its fixed width and height in dp, converted to pixels with
                            // dpToPx so the view matches the ad on any screen density.
                            appLovinView = new AppLovinAdView(sdk, AppLovinAdSize.MREC, context);
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                    AppLovinSdkUtils.dpToPx(context, AppLovinAdSize.MREC.getWidth()),
                                    AppLovinSdkUtils.dpToPx(context, AppLovinAdSize.MREC.getHeight()));
                            appLovinView.setLayoutParams(params);
                        } else if (adType == AdType.BANNER) {
                            // BANNER spans the parent's full width and uses only the banner's
                            // height converted from dp to pixels.
                            appLovinView = new AppLovinAdView(sdk, AppLovinAdSize.BANNER, context);
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    AppLovinSdkUtils.dpToPx(context, AppLovinAdSize.BANNER.getHeight()));
                            appLovinView.setLayoutParams(params);
                        }

                        // Only RECTANGLE and BANNER create a view; for any other type the task
                        // ends without marking loading or calling the callback.
                        if (appLovinView != null) {
                            appLovinView.setAdLoadListener(new AppLovinAdLoadListener() {
                                @Override
                                public void adReceived(AppLovinAd appLovinAd) {
                                    AdLog.debug("Banner loaded callback from " + getPlatformName());
                                    loadTime = System.currentTimeMillis();
                                    loading = false;
                                    if (ApplovinBannerAdapter.this.callback != null) {
                                        ApplovinBannerAdapter.this.callback.onLoaded();
                                    }
                                }

                                @Override
                                public void failedToReceiveAd(int i) {
                                    AdLog.debug("Banner failed callback from " + getPlatformName());
                                    loading = false;
                                    if (ApplovinBannerAdapter.this.callback != null) {
                                        ApplovinBannerAdapter.this.callback.onFailed("ApplovinBannerAdapter failed with code: " + i);
                                    }
                                }
                            });
                            appLovinView.setAdClickListener(new AppLovinAdClickListener() {
                                @Override
                                public void adClicked(AppLovinAd appLovinAd) {
                                    AdLog.debug("Banner clicked callback from " + getPlatformName());
                                    if (listener != null) {
                                        listener.onClicked();
                                    }
                                }
                            });
                            // loading is marked on the worker thread right before the request, so
                            // it is never set when no view was built.
                            markLoading();
                            appLovinView.loadNextAd();
                        }
                    }
                } catch (Throwable throwable) {
                    // A Throwable anywhere in the task, SDK setup included, clears loading and is
                    // reported as a failure carrying the throwable's text.
                    loading = false;
                    if (ApplovinBannerAdapter.this.callback != null) {
                        ApplovinBannerAdapter.this.callback.onFailed("ApplovinBannerAdapter failed: " + throwable);
                    }
                }
            }
        });
    }

    @Override
    public View getView() {
        return appLovinView;
    }

    @Override
    public void destroy() {
        // Clears loading and releases the current view; a Throwable from the SDK's destroy is
        // swallowed.
        try {
            loading = false;
            if (appLovinView != null) {
                appLovinView.destroy();
                appLovinView = null;
            }
        } catch (Throwable throwable) {
        }
    }

}
