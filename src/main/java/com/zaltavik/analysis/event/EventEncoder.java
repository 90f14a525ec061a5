package com.zaltavik.analysis.event;

import android.text.TextUtils;

import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.device.DeviceInfo;
import com.zaltavik.analysis.device.codec.StringEncoder;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EventEncoder {
    // 字段分隔符
    private static final String SEPARATOR = "\u0001";

    public static String encodeValue(String content) {
        String limitContent = null;
        if (content.length() > 1024 * 32) {// 保存限制大小為32KB
            limitContent = null;
        } else {
            limitContent = StringEncoder.encode(content);
        }

        return limitContent;
    }

    public static String serializeMap(Map<String, String> map) {
        String result;
        if (map == null) {
            return null;
        }
        try {
            StringBuilder sb = new StringBuilder();
            sb.append('[');

            Set<Map.Entry<String, String>> en = map.entrySet();
            Iterator<Map.Entry<String, String>> it = en.iterator();
            String val;
            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();
                String key = entry.getKey();
                val = escapeValue(entry.getValue(), 2);
                sb.append(key).append(':').append(val).append('`');
            }

            if (!map.isEmpty())
                sb.deleteCharAt(sb.length() - 1);
            sb.append(']');
            result = encodeValue(sb.toString().trim());
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    public static String serializeList(List<Map<String, String>> list) {
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        StringBuilder tb;
        for (Map<String, String> map : list) {
            tb = new StringBuilder();
            Set<Map.Entry<String, String>> en = map.entrySet();
            Iterator<Map.Entry<String, String>> it = en.iterator();
            String val;
            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();
                String key = entry.getKey();
                val = escapeValue(entry.getValue(), 2);
                tb.append(key).append(':').append(val).append('`');
            }
            if (tb.length() > 0)
                tb.deleteCharAt(tb.length() - 1);
            sb.append(tb.toString()).append('^');
        }

        sb.append(']');
        return encodeValue(sb.toString().trim());
    }

    private static String escapeValue(String value, int type) {
        String escaped = "";
        if (TextUtils.isEmpty(value)) {
            return escaped;
        }
        try {
            if (type == 1 || type == 4) {
                escaped = value.replace(' ', '_').replace(',', '_').replace('\'', '_').replace('\"', '_');
            } else {
                escaped = value.replace(' ', '_').replace('^', '_').replace('`', '_').replace('[', '_').replace(']', '_')
                        .replace(',', '_').replace(':', '_').replace(';', '_').replace('\'', '_').replace('\"', '_');
            }
        } catch (Throwable e) {
        }
        return escaped;
    }

    private static int priorityCode(EventLevel level) {
        if (level == EventLevel.ALYEventLevel_Low_Prority) {
            return 1;
        } else if (level == EventLevel.ALYEventLevel_Mid_Prority) {
            return 2;
        } else {
            return 3;
        }
    }

    public static String buildRecord(int netType, int eventType, long date, String eventId, String message, String ext, String msgKey) {
        StringBuilder sb = new StringBuilder();
        if (message == null)
            message = "";
        if (ext == null)
            ext = "";
        sb.append(String.valueOf(netType)).append(SEPARATOR);
        sb.append(String.valueOf(eventType)).append(SEPARATOR);
        sb.append(String.valueOf(date)).append(SEPARATOR);
        sb.append(eventId).append(SEPARATOR);
        sb.append(message).append(SEPARATOR);
        sb.append(ext);
        if (null != msgKey) {
            sb.append(SEPARATOR).append(msgKey);
        }

        // 最後補上';'
        sb.append(';');

        return sb.toString();
    }

    public static Event createEvent(String eventId, int type, EventLevel level, String msg) {
        Event e = new Event();
        int netType = DeviceInfo.getNetworkType(AnalysisController.getInstance().getContext());
        String ext = "";
        if (AnalysisController.getInstance().getAppInfo() != null) {
            ext = EventEncoder.serializeMap(AnalysisController.getInstance().getAppInfo().extParams);
        }
        if (ext == null) {
            ext = "";
        }

        e.eventId = DeviceInfo.generateRandomId();
        e.name = eventId;
        e.value = EventEncoder.buildRecord(netType, type, System.currentTimeMillis(), eventId, msg, ext, e.eventId);
        e.flag = 1;
        e.level = priorityCode(level);
        e.timestamp = System.currentTimeMillis();
        return e;
    }
}
