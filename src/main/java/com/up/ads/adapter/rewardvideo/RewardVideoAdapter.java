/*
 * Builds a reward video adapter for a platform config name. Only vungle gets one; every other name
 * returns null, which callers must handle.
 */
package com.up.ads.adapter.rewardvideo;

import android.content.Context;

import com.up.ads.adapter.AdAdapter;
import com.up.ads.adapter.common.AdAdapterFactory;
import com.up.ads.adapter.common.AdPlatform;
import com.up.ads.adapter.rewardvideo.vungle.VungleRewardVideoAdapter;

/**
 * 激励视频的适配器
 */
public class RewardVideoAdapter extends AdAdapterFactory {

    @Override
    public AdAdapter createAdapter(Context ctx, String platformName) {
        if (AdPlatform.VUNGLE.getPlatformName().equals(platformName)) {
            return VungleRewardVideoAdapter.create(ctx);
        }
        return null;
    }
}
