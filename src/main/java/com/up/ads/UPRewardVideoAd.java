/*
 * Keeps one reward video wrapper per process, made on first request; its static helper opens
 * AdDebugActivity for the REWARDVIDEO ad type.
 */
package com.up.ads;

import android.app.Activity;

import com.up.ads.adapter.common.AdType;
import com.up.ads.debug.AdDebugActivity;
import com.up.ads.wrapper.video.UPRewardVideoWrapper;

/**
 * 激励视频广告（每个应用一个）
 */
public class UPRewardVideoAd extends UPRewardVideoWrapper {

    private static UPRewardVideoAd instance;

    private UPRewardVideoAd(Activity activity) {
        super(activity);
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; later calls return it
     * and ignore the activity they pass.
     */
    public static synchronized UPRewardVideoAd getInstance(Activity activity) {
        if (instance == null) {
            instance = new UPRewardVideoAd(activity);
        }
        return instance;
    }

    /** 打开激励视频的调试界面 */
    public static void showVideoDebugActivity(Activity activity) {
        AdDebugActivity.show(activity, AdType.REWARDVIDEO);
    }
}
