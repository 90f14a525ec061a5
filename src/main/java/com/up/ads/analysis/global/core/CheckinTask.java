/*
 * Records a check-in: the event key comes from the key-value store or falls back to "_CI", a
 * level-3 event with an encoded record is inserted only if the analytics controller enables that
 * key, and the controller is then told a check-in happened.
 */
package com.up.ads.analysis.global.core;

import android.text.TextUtils;

import com.up.ads.analysis.controller.AnalysisController;
import com.up.ads.analysis.util.store.KeyValueStore;
import com.zaltavik.analysis.device.DeviceInfo;
import com.zaltavik.analysis.event.Event;
import com.zaltavik.analysis.event.EventEncoder;

/**
 * 签到：记录一次活跃事件（最多每六小时一次，由控制器判断）
 */
public class CheckinTask {

    public static void start() {
        AnalysisController controller = AnalysisController.getInstance();
        String key = KeyValueStore.getString("checkin_key");
        if (TextUtils.isEmpty(key)) {
            key = "_CI";
        }
        if (controller.isSqlKeyEnabled(key)) {
            Event event = new Event();
            event.name = key;
            event.eventId = DeviceInfo.generateRandomId();
            event.level = 3;
            event.timestamp = System.currentTimeMillis();
            event.value = EventEncoder.buildRecord(DeviceInfo.getNetworkType(controller.getContext()), 3,
                    event.timestamp, key, "", "", event.eventId);
            controller.insertEvent(event);
        }
        // Called whether or not the event was inserted, so a disabled key still counts as a
        // check-in.
        controller.recordCheckin();
    }
}
