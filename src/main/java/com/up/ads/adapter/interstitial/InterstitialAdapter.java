package com.up.ads.adapter.interstitial;

import com.up.ads.adapter.rewardvideo.RewardVideoAdapter;

/**
 * 插屏广告的适配器：Vungle 的插屏广告位与激励视频走同一套调用，同一个适配器
 */
public class InterstitialAdapter extends RewardVideoAdapter {
}
