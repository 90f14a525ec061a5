/*
 * Static entry points called by the Unity plugin. initSDK must run first. It marks the game as a
 * Unity game and gives the current Unity activity and a UnityListener for the named game object to
 * the interstitial and reward managers. It then starts the SDK with the automatic zone. The other
 * methods forward plugin calls to those managers, including the plugin's own show, click and close
 * reports.
 */
package com.up.ads.unity;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.up.ads.UPAdsSdk;

/**
 * Unity 插件的入口：Unity 调用这些静态方法；事件经 UnityListener 发回游戏
 */
public class PolyProxy extends BaseProxy {

    /**
     * volatile so that the flag set in initSDK is seen by other threads without locking.
     */
    private static volatile boolean unityGame;

    /** 游戏经由 Unity 插件接入（插件交来了游戏的 Activity） */
    public static boolean isUnityGame() {
        return unityGame;
    }

    public static void unityLogi(String tag, String msg) {
        // Prints under the caller's tag, and only when the SDK is debuggable.
        if (UPAdsSdk.isDebuggable()) {
            Log.i(tag, msg);
        }
    }

    /** 把游戏的 Activity 与接收事件的游戏对象交给广告管理，并启动 SDK（按 IP 判断区域） */
    public static void initSDK(String gameObject) {
        // May be null when no Unity activity is current. The managers then receive a null
        // activity, and UPAdsSdk.init is skipped.
        Activity activity = UnityPlayer.currentActivity;
        UnityListener listener = new UnityListener(gameObject);
        // Set even when the activity is null and the SDK is not started.
        unityGame = true;
        InterstitialManager.getInstance().setActivity(activity);
        InterstitialManager.getInstance().setPluginListener(listener);
        RewardVideoManager.getInstance().setActivity(activity);
        RewardVideoManager.getInstance().setPluginListener(listener);
        if (activity != null) {
            UPAdsSdk.init(activity, UPAdsSdk.UPAdsGlobalZone.UPAdsGlobalZoneAuto);
        }
    }

    public static void loadInterstitial(String placement) {
        InterstitialManager.getInstance().loadInterstitial(placement);
    }

    public static boolean isInterstitialReady(String placement) {
        return InterstitialManager.getInstance().isInterstitialReady(placement);
    }

    public static void showInterstitial(String placement) {
        InterstitialManager.getInstance().showInterstitial(placement);
    }

    public static void reportInterstitialDidShow(String placement, String message) {
        InterstitialManager.getInstance().reportDidShow(placement, message);
    }

    public static void reportInterstitialDidClick(String placement, String message) {
        InterstitialManager.getInstance().reportDidClick(placement, message);
    }

    public static void reportInterstitialDidClose(String placement, String message) {
        InterstitialManager.getInstance().reportDidClose(placement, message);
    }

    public static void loadReward() {
        // Unlike interstitials, rewards are loaded without a placement; the reward manager takes a
        // placement only in showReward.
        RewardVideoManager.getInstance().loadReward();
    }

    public static boolean isRewardReady() {
        return RewardVideoManager.getInstance().isRewardReady();
    }

    public static void showReward(String placement) {
        RewardVideoManager.getInstance().showReward(placement);
    }

    public static void reportRewardDidShow(String message) {
        // Forwards a show event that the plugin side reports.
        RewardVideoManager.getInstance().reportPluginShowDid(message);
    }

    public static void reportRewardGiven(String message) {
        RewardVideoManager.getInstance().reportRewardGiven(message);
    }

    public static void reportRewardCancel(String message) {
        RewardVideoManager.getInstance().reportRewardCancel(message);
    }

    public static void reportRewardClick(String message) {
        RewardVideoManager.getInstance().reportRewardClick(message);
    }

    public static void reportRewardClose(String message) {
        RewardVideoManager.getInstance().reportRewardClose(message);
    }
}
