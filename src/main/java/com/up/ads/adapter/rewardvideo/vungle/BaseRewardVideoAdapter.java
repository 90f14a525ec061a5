/*
 * Base for video adapters: the ad type follows the adapter's configured affiliate info, the
 * resource type is "video", and subclasses decide whether a play grants a reward.
 */
package com.up.ads.adapter.rewardvideo.vungle;

import com.up.ads.adapter.AdAdapter;
import com.up.ads.adapter.common.AdType;

/**
 * 视频广告适配器：广告类型随配置（激励视频或插屏），并告知是否发放奖励
 */
public abstract class BaseRewardVideoAdapter extends AdAdapter {

    @Override
    public AdType getAdType() {
        // Without affiliate info the adapter counts as a rewarded video.
        return affiliateInfo == null ? AdType.REWARDVIDEO : affiliateInfo.type;
    }

    @Override
    public String getResType() {
        return "video";
    }

    /** 本次播放是否应发放奖励 */
    public abstract boolean isRewardGranted();
}
