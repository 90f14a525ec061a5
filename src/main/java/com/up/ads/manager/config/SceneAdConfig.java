/*
 * Placement config that also reads its scene name from the same JSON, empty when absent.
 */
package com.up.ads.manager.config;

import com.up.ads.adapter.common.AdType;

import org.json.JSONObject;

/**
 * 绑定场景的广告位（如启动 boot）
 */
public class SceneAdConfig extends AdConfig {

    public SceneAdConfig(AdType adType, JSONObject json) {
        super(adType, json);
    }

    public String getScene() {
        return json.optString("scene");
    }
}
