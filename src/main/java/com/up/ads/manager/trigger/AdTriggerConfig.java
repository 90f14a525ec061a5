/*
 * Reads a placement's trigger JSON on each call, with defaults for missing keys.
 */
package com.up.ads.manager.trigger;

import org.json.JSONObject;

/**
 * 广告位的展示时机：初始化后多久可以展示，优先展示哪个联盟
 */
public class AdTriggerConfig {

    private final JSONObject json;

    public AdTriggerConfig(JSONObject json) {
        this.json = json;
    }

    public long getShowDelayAfterInit() {
        return json.optLong("show_delay_after_init", 0);
    }

    /** 优先展示的联盟名，没有时为 null */
    public String getShowOrder() {
        String order = json.optString("show_order");
        // An absent or empty value becomes null, so callers need only a null check.
        return order.isEmpty() ? null : order;
    }
}
