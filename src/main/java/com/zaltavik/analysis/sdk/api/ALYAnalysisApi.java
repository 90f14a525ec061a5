/*
 * Static entry points of the stats SDK. Each event is encoded with EventEncoder, tagged with a
 * type code and priority, and passed to the controller only when its config enables that event id.
 * A process-wide extras map is shared by reference with the controller's AppInfo, so setExtra and
 * clearExtra change the extra parameters of events logged afterwards. Identity getters prefer the
 * in-memory AppInfo and fall back to stored preferences.
 */
package com.zaltavik.analysis.sdk.api;

import android.content.Context;
import android.text.TextUtils;

import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.controller.AppInfo;
import com.zaltavik.analysis.device.prefs.PreferenceUtil;
import com.zaltavik.analysis.event.EventEncoder;
import com.zaltavik.analysis.event.EventLevel;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 统计 SDK 的接口
 */
public class ALYAnalysisApi {

    /** 事件类型 */
    private static final int TYPE_EVENT = 1;
    /**
     * Type code for count calls; check-ins use TYPE_CHECKIN.
     */
    private static final int TYPE_COUNT = 2;
    private static final int TYPE_CHECKIN = 3;

    /**
     * Concurrent map so extras can be added and cleared from any thread while events read them.
     */
    private static final Map<String, String> extraMap = new ConcurrentHashMap<String, String>();

    public static void initSdk(Context context, String productId, String channelId, InitDelegate delegate) {
        AnalysisController controller = AnalysisController.getInstance();
        controller.start(context, productId, channelId, SdkConfig.isForeign, delegate);
        // Applies extras set before initSdk, provided the controller now has an AppInfo.
        useExtras();
    }

    /** 事件带上附加变量（没有时不带） */
    private static void useExtras() {
        AppInfo appInfo = AnalysisController.getInstance().getAppInfo();
        if (appInfo != null) {
            // The same map instance is shared, not copied; an empty map is stored as null so
            // events carry no extras.
            appInfo.extParams = extraMap.isEmpty() ? null : extraMap;
        }
    }

    private static void log(String id, int type, EventLevel level, String msg) {
        AnalysisController controller = AnalysisController.getInstance();
        // Events whose id the config disables are dropped without notice.
        if (controller.isKeyEnabled(id)) {
            controller.insertEvent(EventEncoder.createEvent(id, type, level, msg));
        }
    }

    public static void logEvent(String id) {
        log(id, TYPE_EVENT, EventLevel.ALYEventLevel_Mid_Prority, "");
    }

    public static void logEvent(String id, String label) {
        // A null label becomes an empty message; any other label is encoded first.
        log(id, TYPE_EVENT, EventLevel.ALYEventLevel_Mid_Prority, label == null ? "" : EventEncoder.encodeValue(label));
    }

    public static void logEvent(String id, Map<String, String> params) {
        log(id, TYPE_EVENT, EventLevel.ALYEventLevel_Mid_Prority, EventEncoder.serializeMap(params));
    }

    public static void logEvent(String id, List<Map<String, String>> actionSequence) {
        // Unlike the label overload, a null sequence passes a null message on.
        log(id, TYPE_EVENT, EventLevel.ALYEventLevel_Mid_Prority,
                actionSequence == null ? null : EventEncoder.serializeList(actionSequence));
    }

    public static void count(String id) {
        log(id, TYPE_COUNT, EventLevel.ALYEventLevel_Low_Prority, "");
    }

    public static void checkInEvent() {
        String key = PreferenceUtil.getString("checkin_key");
        // The check-in event id comes from preferences, defaulting to "_CI" when none is stored.
        log(TextUtils.isEmpty(key) ? "_CI" : key, TYPE_CHECKIN, EventLevel.ALYEventLevel_High_Prority, "");
        // The check-in is recorded even when the event id is disabled and nothing was logged.
        AnalysisController.getInstance().recordCheckIn();
    }

    public static String getUserId() {
        AppInfo appInfo = AnalysisController.getInstance().getAppInfo();
        // An empty in-memory userId counts as missing, and the stored one is returned instead.
        return appInfo != null && !TextUtils.isEmpty(appInfo.userId) ? appInfo.userId : PreferenceUtil.getString("userId");
    }

    public static String getProductId() {
        AppInfo appInfo = AnalysisController.getInstance().getAppInfo();
        return appInfo == null ? null : appInfo.productId;
    }

    public static void disableAccessPrivacyInformation() {
        AnalysisController.getInstance().disableAccessPrivacyInformation();
    }

    public static void setCustomerId(String customerId) {
        AnalysisController.getInstance().setCustomerId(customerId);
    }

    public static String getCustomerId() {
        return AnalysisController.getInstance().getCustomerId();
    }

    public static String getOpenId(Context context) {
        // Initialises preferences first, so this works before initSdk has run.
        PreferenceUtil.init(context);
        return getOpenId();
    }

    public static String getOpenId() {
        return PreferenceUtil.getString("openId");
    }

    public static void registGetUserIdListener(GetUerIdListener listener) {
        AnalysisController.getInstance().registGetUserIdListener(listener);
    }

    public static void unregistGetUserIdListener(GetUerIdListener listener) {
        AnalysisController.getInstance().unregistGetUserIdListener(listener);
    }

    public static void setExtra(Map<String, String> extra) {
        if (extra != null) {
            // Merges into the existing extras; keys are removed only by clearExtra, and a null map
            // just re-applies the current extras.
            extraMap.putAll(extra);
        }
        useExtras();
    }

    public static Map<String, String> getExtraMap() {
        // Returns the live map, so changes made through it reach the events too.
        return extraMap;
    }

    public static void clearExtra() {
        extraMap.clear();
        useExtras();
    }
}
