/*
 * Static facade over the ad SDK's analysis controller: reads user, product and open ids and
 * forwards the customer id and the privacy opt-out.
 */
package com.up.channel;

import android.content.Context;

import com.up.ads.analysis.controller.AnalysisController;
import com.up.ads.analysis.util.store.KeyValueStore;

/**
 * 广告 SDK 的统计接口（com.up.ads.analysis）
 */
public class UpAnalysis {

    public static String getUserId(Context context) {
        String userId = AnalysisController.getInstance().getConfig().userId;
        // Falls back to the key-value store only when the controller has no userId and a context
        // is given; the store is initialised first.
        if (userId == null && context != null) {
            KeyValueStore.init(context);
            userId = KeyValueStore.getString("userId");
        }
        return userId;
    }

    public static String getProductId(Context context) {
        // The context is not used; the product id is the configured app key.
        return AnalysisController.getInstance().getConfig().appKey;
    }

    public static String getOpenId(Context context) {
        // Without a context the store is not initialised here, and the read relies on an earlier
        // init.
        if (context != null) {
            KeyValueStore.init(context);
        }
        return KeyValueStore.getString("openId");
    }

    public static void setCustomerId(String customerId) {
        AnalysisController.getInstance().setCustomerId(customerId);
    }

    public static void disableAccessPrivacyInformation() {
        AnalysisController.getInstance().disableAccessPrivacyInfo();
    }
}
