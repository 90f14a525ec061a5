/*
 * Adapts the inner list exit ad to the adapter interface as one shared instance. load builds the
 * InnerListExitAd once from the affiliate entry and attaches a listener. That listener sends load
 * results to the caller's load listener and display events to the exit listener given to
 * setListener. show displays the ad only once it reports ready.
 */
package com.up.ads.adapter.exit.inner;

import com.up.ads.UPAdsSdk;
import com.up.ads.adapter.common.AdPlatform;
import com.up.ads.adapter.exit.inner.list.InnerListExitAd;
import com.up.ads.manager.load.AdLoadListener;
import com.up.ads.tool.AdLog;

public class InnerListExitAdapter extends BaseExitAdapter {

    /**
     * Created on the first load and reused afterwards; until then it is null, which makes isReady
     * false.
     */
    InnerListExitAd innerAd;

    @Override
    public void load(AdLoadListener listener) {
        if(affiliateInfo == null){
            AdLog.error("InnerListExitAdapter mAffInfo == null");
            return;
        }

        // A ready ad is left as is and no load callback is made; otherwise the inner listener is
        // replaced so that results reach the latest caller.
        if(innerAd == null || !isReady()){
            // Auto-close, name, bidder id and priority are copied only when the ad is created, so
            // later changes to the affiliate entry do not reach it.
            if(innerAd == null) {
                innerAd = new InnerListExitAd(UPAdsSdk.getContext());
                innerAd.setAutoClose(affiliateInfo.autoClose);
                innerAd.setName(affiliateInfo.name);
                innerAd.setBidderId(affiliateInfo.bidderId);
                innerAd.setPriority(affiliateInfo.priority);
            }
            innerAd.setListener(new ExitInnerListener() {
                @Override
                public void onAdLoaded() {
                    // Here listener is the load method's parameter, which shadows the exit
                    // listener field; the display callbacks below reach the field through
                    // InnerListExitAdapter.this.
                    if(listener != null){
                        listener.onLoadSuccess(affiliateInfo.getAdKey());
                    }
                }

                @Override
                public void onAdLoadFailed(int code) {
                    if(listener !=null){
                        listener.onLoadFailed(affiliateInfo.getAdKey(), "InnerListExitAdapter failed with code: " + code);
                    }
                }

                @Override
                public void onAdShown() {
                    // The field is read when each event arrives, so once handleClose has set it to
                    // null, events are dropped.
                    if(InnerListExitAdapter.this.listener != null){
                        InnerListExitAdapter.this.listener.onAdShown();
                    }
                }

                @Override
                public void onAdClicked() {
                    if(InnerListExitAdapter.this.listener != null){
                        InnerListExitAdapter.this.listener.onAdClicked();
                    }
                }

                @Override
                public void onAdClosed() {
                    if(InnerListExitAdapter.this.listener != null){
                        InnerListExitAdapter.this.listener.onAdClosed();
                    }
                }

                @Override
                public void onExitClicked() {
                    if(InnerListExitAdapter.this.listener != null){
                        InnerListExitAdapter.this.listener.onExitClicked();
                    }
                }

                @Override
                public void onCancelClicked() {
                    if(InnerListExitAdapter.this.listener != null){
                        InnerListExitAdapter.this.listener.onCancelClicked();
                    }
                }

                @Override
                public void onMoreClicked() {
                    if(InnerListExitAdapter.this.listener != null){
                        InnerListExitAdapter.this.listener.onMoreClicked();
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
            // Does nothing when the ad is not ready; getShowParams comes from the base adapter.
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

    private static InnerListExitAdapter instance;
    /**
     * Created lazily under the class lock, with a second null check so that concurrent first calls
     * build only one instance.
     */
    public static InnerListExitAdapter getInstance(){
        if(instance == null){
            synchronized (InnerListExitAdapter.class){
                if(instance == null){
                    instance = new InnerListExitAdapter();
                }
            }
        }
        return instance;
    }

    @Override
    public String getType() {
        // BaseExitAdapter.getAdInfo compares against this value to report the list display type.
        return AdPlatform.EXIT_INNER_LIST.getPlatformName();
    }
}
