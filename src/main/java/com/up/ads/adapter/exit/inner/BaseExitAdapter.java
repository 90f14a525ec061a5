/*
 * Shared base for the exit ad adapters. It holds the exit listener that subclasses forward display
 * events to, and it reports the ad type as exit.
 */
package com.up.ads.adapter.exit.inner;

import com.up.ads.adapter.AdAdapter;
import com.up.ads.adapter.common.AdInfo;
import com.up.ads.adapter.common.AdPlatform;
import com.up.ads.adapter.common.AdType;
import com.up.ads.adapter.exit.ExitAdListener;
import com.up.ads.manager.config.AdConfig;
import com.up.ads.manager.config.AdConfigManager;

public abstract class BaseExitAdapter extends AdAdapter {

    protected ExitAdListener listener;

    public void setListener(ExitAdListener listener){
        this.listener = listener;
    }

    @Override
    public AdType getAdType() {
        return AdType.EXIT;
    }

    /** 还在当前的退出广告配置中 */
    public boolean isValid() {
        // The key is the exit type's string form plus exit_ads, or local_default when the local
        // default config is in use. contains relies on AffiliateInfo.equals, which for exit-type
        // entries compares platform names only.
        String key = AdType.EXIT + "_" + (AdConfigManager.useLocalDefault ? "local_default" : "exit_ads");
        AdConfig config = AdConfigManager.getInstance().getConfig(key);
        return affiliateInfo != null && config != null && config.getAffInfoList().contains(affiliateInfo);
    }

    @Override
    public AdInfo getAdInfo() {
        AdInfo info = super.getAdInfo();
        info.displayType = AdPlatform.EXIT_INNER_LIST.getPlatformName().equals(getType()) ? "list" : "single";
        return info;
    }

    /** 退出广告界面已关闭：之后的回调不再转给包装 */
    public void handleClose() {
        listener = null;
    }
}
