/*
 * Sends ad events into Unity by calling the OnAdEvent method of one game object with a JSON string
 * holding the event, message and placement.
 */
package com.up.ads.unity;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

/**
 * 把广告事件发给 Unity 游戏中指定的对象：调用它的 OnAdEvent，参数为事件、说明与广告位的 JSON
 */
public class UnityListener {

    private final String gameObject;

    public UnityListener(String gameObject) {
        this.gameObject = gameObject;
    }

    public void sendEvent(String event, String message, String placement) {
        JSONObject json = new JSONObject();
        try {
            json.put("event", event);
            json.put("message", message);
            // A null placement is sent as "", so the placement key is always present.
            json.put("placement", placement == null ? "" : placement);
        } catch (Exception ignored) {
        }
        // Logged only when debuggable, through unityLogi.
        PolyProxy.unityLogi("UnityListener", gameObject + " <= " + json);
        UnityPlayer.UnitySendMessage(gameObject, "OnAdEvent", json.toString());
    }
}
