/*
 * Holds the shared request parameters and turns tracking calls into analytics events. Callers fill
 * CONFIG_MAP and EXTRA_CONFIG_MAP ahead of time. For each event they chain build(), setKey and
 * addParams, then finish with log() or error(). log() copies both maps into every event and hands
 * the event to AnalysisController.
 */
package com.up.ads.tool;

import com.up.ads.analysis.controller.AnalysisController;
import com.zaltavik.analysis.device.DeviceInfo;
import com.zaltavik.analysis.event.Event;
import com.zaltavik.analysis.event.EventEncoder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 广告 SDK 的打点：公共参数表，事件与错误经广告统计（com.up.ads.analysis）上传
 */
public class TrackingHelper {

    /** 请求服务器时带上的公共参数：__pkg, __sdk_ver, __sub_ver, __gaid, __sta_token */
    public static final Map<String, String> CONFIG_MAP = new ConcurrentHashMap<String, String>();
    /** 其他公共参数：__os, __android_id, __env */
    public static final Map<String, String> EXTRA_CONFIG_MAP = new ConcurrentHashMap<String, String>();

    private static final String ERROR_KEY = "_NEW_SDK_ERROR";

    public static void addToConfigMap(String key, String value) {
        // ConcurrentHashMap rejects null keys and values, so nulls are dropped here rather than
        // throwing.
        if (key != null && value != null) CONFIG_MAP.put(key, value);
    }

    public static void addToExtraConfigMap(String key, String value) {
        if (key != null && value != null) EXTRA_CONFIG_MAP.put(key, value);
    }

    /** 用户拒绝隐私授权：不再上报设备标识 */
    public static void removePrivacyInfoConfigDefined() {
        // After this, later events no longer carry these device identifiers, and
        // DeviceInfoHelper.getGaid returns "".
        CONFIG_MAP.remove("__gaid");
        EXTRA_CONFIG_MAP.remove("__android_id");
    }

    public static Builder build() {
        return new Builder();
    }

    public static class Builder {
        private String key;
        private final Map<String, String> params = new HashMap<String, String>();

        public Builder setKey(String key) {
            this.key = key;
            return this;
        }

        public Builder addParams(Map<String, String> map) {
            if (map != null) {
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    if (entry.getKey() != null && entry.getValue() != null) params.put(entry.getKey(), entry.getValue());
                }
            }
            return this;
        }

        public void log() {
            AnalysisController controller = AnalysisController.getInstance();
            // Events without a key, or with a key that AnalysisController has not enabled, are
            // dropped silently.
            if (key == null || !controller.isSqlKeyEnabled(key)) {
                return;
            }
            Map<String, String> common = new HashMap<String, String>(CONFIG_MAP);
            // EXTRA_CONFIG_MAP is copied last, so its value wins when both maps share a key.
            common.putAll(EXTRA_CONFIG_MAP);
            Event event = new Event();
            event.name = key;
            event.eventId = DeviceInfo.generateRandomId();
            event.level = 2;
            event.timestamp = System.currentTimeMillis();
            // Empty parameter maps are encoded as "" rather than serialized.
            event.value = EventEncoder.buildRecord(DeviceInfo.getNetworkType(controller.getContext()), 1, event.timestamp,
                    key, params.isEmpty() ? "" : EventEncoder.serializeMap(params),
                    common.isEmpty() ? "" : EventEncoder.serializeMap(common), event.eventId);
            controller.insertEvent(event);
        }

        public void error(String message) {
            // This replaces any key set earlier. A null message is recorded as "null" in __msg and
            // is also written as a warning.
            key = ERROR_KEY;
            params.put("__msg", String.valueOf(message));
            AdLog.warn(message);
            log();
        }
    }
}
