/*
 * Wraps the inner single exit ad as one shared adapter instance. The first load builds the ad from
 * the affiliate entry. Each load that finds the ad not ready installs a fresh listener and
 * requests the ad, and show displays it only when ready. Load outcomes go to the AdLoadListener
 * passed to load, while display and button events go to the ExitAdListener field.
 */
package com.up.ads.adapter.exit.inner;

import com.up.ads.UPAdsSdk;
import com.up.ads.adapter.common.AdPlatform;
import com.up.ads.adapter.exit.inner.single.InnerSingleExitAd;
import com.up.ads.manager.load.AdLoadListener;
import com.up.ads.tool.AdLog;

public class InnerSingleExitAdapter extends BaseExitAdapter {

    /**
     * Stays null until the first load that has a non-null affiliate entry.
     */
    InnerSingleExitAd innerAd;

    @Override
    public void load(AdLoadListener listener) {
        // Without an affiliate entry nothing is created, and the load listener receives no
        // callback.
        if(affiliateInfo == null){
            AdLog.error("InnerSingleExitAdapter mAffInfo == null");
            return;
        }

        if(innerAd == null || !isReady()){
            // Unlike the list adapter, no priority is copied; these settings are applied only
            // once.
            if(innerAd == null) {
                innerAd = new InnerSingleExitAd(UPAdsSdk.getContext());
                innerAd.setAutoClose(affiliateInfo.autoClose);
                innerAd.setName(affiliateInfo.name);
                innerAd.setBidderId(affiliateInfo.bidderId);
            }
            innerAd.setListener(new ExitInnerListener() {
                @Override
                public void onAdLoaded() {
                    // This listener is the AdLoadListener parameter captured by the anonymous
                    // class, not the exit listener field of the same name.
                    if(listener != null){
                        listener.onLoadSuccess(affiliateInfo.getAdKey());
                    }
                }

                @Override
                public void onAdLoadFailed(int code) {
                    if(listener !=null){
                        // The failure message carries the inner ad's numeric code unchanged.
                        listener.onLoadFailed(affiliateInfo.getAdKey(), "InnerSingleExitAdapter failed with code: " + code);
                    }
                }

                @Override
                public void onAdShown() {
                    if(InnerSingleExitAdapter.this.listener != null){
                        InnerSingleExitAdapter.this.listener.onAdShown();
                    }
                }

                @Override
                public void onAdClicked() {
                    if(InnerSingleExitAdapter.this.listener != null){
                        InnerSingleExitAdapter.this.listener.onAdClicked();
                    }
                }

                @Override
                public void onAdClosed() {
                    // Reading the field on each event lets handleClose stop the forwarding once
                    // the exit screen has closed.
                    if(InnerSingleExitAdapter.this.listener != null){
                        InnerSingleExitAdapter.this.listener.onAdClosed();
                    }
                }

                @Override
                public void onExitClicked() {
                    if(InnerSingleExitAdapter.this.listener != null){
                        InnerSingleExitAdapter.this.listener.onExitClicked();
                    }
                }

                @Override
                public void onCancelClicked() {
                    if(InnerSingleExitAdapter.this.listener != null){
                        InnerSingleExitAdapter.this.listener.onCancelClicked();
                    }
                }

                @Override
                public void onMoreClicked() {
                    if(InnerSingleExitAdapter.this.listener != null){
                        InnerSingleExitAdapter.this.listener.onMoreClicked();
                    }
                }
            });
            innerAd.loadAd();
        }

    }

    @Override
    public boolean isReady() {
        return innerAd != null && innerAd.isAdReady();
    }

    @Override
    public void show() {
        if(isReady()) {
            innerAd.showAd(getShowParams());
        }
    }

    @Override
    public void restoreForPreload() {

    }

    @Override
    public void recycleForPreload() {

    }

    @Override
    public void destroy() {

    }

    private static InnerSingleExitAdapter instance;
    /**
     * Double-checked lazy creation; ExitAdapterFactory hands out this same object for every
     * request for the single exit platform.
     */
    public static InnerSingleExitAdapter getInstance(){
        if(instance == null){
            synchronized (InnerSingleExitAdapter.class){
                if(instance == null){
                    instance = new InnerSingleExitAdapter();
                }
            }
        }
        return instance;
    }

    @Override
    public String getType() {
        // Any type name other than the list one makes BaseExitAdapter.getAdInfo report single.
        return AdPlatform.EXIT_INNER_SINGLE.getPlatformName();
    }
}
