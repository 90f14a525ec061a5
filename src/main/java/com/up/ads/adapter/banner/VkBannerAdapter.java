/*
 * Loads a myTarget banner, building a new MyTargetView for each load from a numeric slot id in
 * placementSuffix. loadAd validates and parses the slot id, passes the user's privacy consent to
 * the SDK, then creates and initialises the view for the ad type and starts loading. One shared
 * listener starts the view on load, stamps loadTime, clears the loading flag and reports to the
 * latest callback stored in a field. Clicks go to the banner listener.
 */
package com.up.ads.adapter.banner;

import android.text.TextUtils;
import android.view.View;

import com.my.target.ads.MyTargetView;
import com.my.target.common.MyTargetPrivacy;
import com.up.ads.UPAdsSdk;
import com.up.ads.adapter.common.AdPlatform;
import com.up.ads.adapter.common.AdType;
import com.up.ads.adapter.factory.AdLoadCallback;
import com.up.ads.tool.AccessPrivacyInfoManager;
import com.up.ads.tool.AdLog;

public class VkBannerAdapter extends BannerAdapter {
    /**
     * The shared listener reads this field, so results always go to the callback of the most
     * recent loadAd call.
     */
    private AdLoadCallback callback;

    private MyTargetView myTargetView;

    @Override
    public String getPlatformName() {
        return AdPlatform.VK.getPlatformName();
    }

    @Override
    public void loadAd(final AdLoadCallback callback) {
        if (affInfo == null) {
            AdLog.error("VkBannerAdapter mAffInfo == null");
            return;
        }
        // A placementSuffix of "0" is rejected like an empty one, since it cannot name a slot.
        if (TextUtils.isEmpty(affInfo.placementSuffix) || affInfo.placementSuffix.equals("0")) {
            AdLog.error("VkBannerAdapter 配置有错，请检查配置参数");
            return;
        }

        // The callback is stored before parsing, so even a load that stops on a bad slot id
        // replaces the earlier callback.
        this.callback = callback;

        int slotId = 0;
        // A non-numeric value such as "abc" makes parseInt throw; the error is logged and the
        // method returns without calling the callback.
        try {
            slotId = Integer.parseInt(affInfo.placementSuffix);
        } catch (Throwable throwable) {
            AdLog.error("VkBannerAdapter 配置有错，请检查配置参数: " + throwable);
            return;
        }

        MyTargetPrivacy.setUserConsent(AccessPrivacyInfoManager.isPrivacyInfoAccepted(UPAdsSdk.getContext()));

        // RECTANGLE passes 1 and BANNER passes 0 as the second init argument; any earlier view is
        // replaced without being destroyed here.
        if (adType == AdType.RECTANGLE) {
            myTargetView = new MyTargetView(UPAdsSdk.getContext());
            myTargetView.init(slotId, 1);
        } else if (adType == AdType.BANNER) {
            myTargetView = new MyTargetView(UPAdsSdk.getContext());
            myTargetView.init(slotId, 0);
        }
        myTargetView.setListener(targetViewListener);
        markLoading();
        myTargetView.load();
    }

    @Override
    public View getView() {
        return myTargetView;
    }

    @Override
    public void destroy() {
        loading = false;
        if (myTargetView != null) {
            myTargetView.destroy();
            myTargetView = null;
        }
    }

    /**
     * A single listener instance serves every load; it reports through the callback field rather
     * than a captured parameter.
     */
    MyTargetView.MyTargetViewListener targetViewListener = new MyTargetView.MyTargetViewListener() {
        @Override
        public void onLoad(MyTargetView myTargetView) {
            AdLog.debug("Banner loaded callback from " + getPlatformName());
            // The view is started as soon as it loads, before loadTime is stamped and the callback
            // is told.
            myTargetView.start();
            loadTime = System.currentTimeMillis();
            loading = false;
            if (callback != null) {
                callback.onLoaded();
            }
        }

        @Override
        public void onNoAd(String reason, MyTargetView myTargetView) {
            AdLog.debug("Banner failed callback from " + getPlatformName());
            loading = false;
            if (callback != null) {
                callback.onFailed("VkBannerAdapter failed with message: " + reason);
            }
        }

        @Override
        public void onClick(MyTargetView myTargetView) {
            AdLog.debug("Banner clicked callback from " + getPlatformName());
            if (listener != null) {
                listener.onClicked();
            }
        }
    };
}
