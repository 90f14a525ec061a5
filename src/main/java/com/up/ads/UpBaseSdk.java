/*
 * Sets up the ads SDK's base: the region flag and analytics. init writes the region flag to both
 * ChannelConfig and SdkConfig. It then starts AnalysisController with the app's ad_app_key string
 * as product id, the current debug flag and a new ReferrerTask. setDebuggable must come before
 * init for its value to reach start.
 */
package com.up.ads;

import android.content.Context;

import com.up.ads.analysis.config.debug.DebugFlags;
import com.up.ads.analysis.controller.AnalysisController;
import com.up.ads.analysis.global.core.ReferrerTask;
import com.up.channel.ChannelConfig;
import com.zaltavik.analysis.sdk.api.SdkConfig;

/**
 * 广告 SDK 的基础：区域与统计（以应用的 ad_app_key 为产品 id）
 */
public class UpBaseSdk {

    /**
     * Read only by init, so it takes effect at the next init call.
     */
    private static boolean debuggable;

    public static void init(Context context, boolean isForeign) {
        ChannelConfig.isForeign = isForeign;
        SdkConfig.isForeign = isForeign;
        String appKey = context.getString(R.string.ad_app_key);
        AnalysisController.getInstance().start(context, appKey, null, debuggable, new ReferrerTask());
    }

    public static void setDebuggable(boolean debug) {
        debuggable = debug;
        DebugFlags.debugEnabled = debug;
    }

    public static boolean baseFlavorIsForeign() {
        return ChannelConfig.isForeign;
    }
}
