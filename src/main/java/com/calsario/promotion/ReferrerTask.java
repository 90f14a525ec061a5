/*
 * Sends an install report to the analytics log URL as a ServerRequest with type 2. The constructor
 * gives the superclass an empty parameter map and keeps that same map, so start() fills the map
 * the request was built with and then calls execute. The values come from AnalysisController's
 * context and app info and from PromotionManager's promotion fields. A failed send may be retried
 * while the retry count is below three.
 */
package com.calsario.promotion;

import android.content.Context;

import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.controller.AppInfo;
import com.zaltavik.analysis.device.DeviceInfo;
import com.zaltavik.analysis.device.prefs.PreferenceUtil;
import com.zaltavik.analysis.request.ServerRequest;
import com.zaltavik.analysis.upload.UrlConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * 安装上报：把推广信息发给统计服务器（log 接口，type=2）
 */
public class ReferrerTask extends ServerRequest {

    private final Map<String, String> params;

    public ReferrerTask() {
        this(new HashMap<String, String>());
    }

    /**
     * The same map object goes to super and to the field; sharing it is what lets start() add
     * parameters after construction.
     */
    private ReferrerTask(Map<String, String> params) {
        super(UrlConfig.getLogUrl(), params, true, null);
        this.params = params;
    }

    public void start() {
        Context context = AnalysisController.getInstance().getContext();
        AppInfo appInfo = AnalysisController.getInstance().getAppInfo();
        String gaid = DeviceInfo.getGaid(context);
        // The advertising id is stored only when one is found; a null leaves any earlier stored
        // value in place.
        if (gaid != null) {
            PreferenceUtil.putString("advertising_id", gaid);
        }
        params.put("type", "2");
        params.put("userId", appInfo.userId);
        params.put("pid", appInfo.productId);
        params.put("cid", appInfo.channelId);
        params.put("createTime", appInfo.createTime);
        params.put("promotion_id", PromotionManager.getPromotionId());
        params.put("subc_id", PromotionManager.getPromotionChannel());
        params.put("advertising_id", PromotionManager.getAdvertisingId());
        params.put("optout", String.valueOf(PromotionManager.getOptOutEnabled(context)));
        // Flags are sent as strings: optout as "true" or "false", promotion as "1" or "0".
        params.put("promotion", PromotionManager.isApkPromotion() ? "1" : "0");
        execute();
    }

    @Override
    public boolean canRetry() {
        // Retries at counts 0, 1 and 2; once the count reaches 3, no more retries are made.
        return getRetryCount() < 3;
    }
}
