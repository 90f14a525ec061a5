/*
 * Connects interstitial ads to a Unity listener, keeping one wrapper per placement id in a map
 * that getOrCreateWrapper fills on demand. Each wrapper receives its own SDK load, display, click
 * and close callbacks and passes them to one shared events object, which sends named string events
 * to pluginListener with the placement id. setActivity must come first: while activity is null,
 * loading reports a failure and the ready check and show do nothing. Closing an ad removes its
 * wrapper from the map, so the next call for that placement builds a fresh wrapper whose shown
 * flag is false again.
 */
package com.up.ads.unity;

import android.app.Activity;
import android.text.TextUtils;

import com.up.ads.wrapper.interstitial.UPInterstitialAdListener;
import com.up.ads.wrapper.interstitial.UPInterstitialLoadCallback;
import com.up.ads.wrapper.interstitial.UPInterstitialWrapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>
 * 插屏广告管理类
 * </p>
 *
 */
public class InterstitialManager {
    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static InterstitialManager instance = null;
    // Unity 的监听器
    private UnityListener pluginListener;
    private Activity activity;
    /**
     * Maps placement id to its wrapper; it stays null until the first getOrCreateWrapper call,
     * which is why the report methods check it for null.
     */
    private Map<String, InterstitialWrapper> wrappers;
    /**
     * Shared by every wrapper; each handler checks pluginListener for null, so events that arrive
     * before setPluginListener are dropped.
     */
    private InterstitialWrapper.InterstitialEvents listener = new InterstitialWrapper.InterstitialEvents() {
        @Override
        public void onLoadSuccess(InterstitialWrapper wrapper) {
            if (pluginListener != null) {
                pluginListener.sendEvent("interstitial_didloadsuccess", "Interstitial Ad loadsuccess()", wrapper.placeId);
            }
        }

        @Override
        public void onLoadFail(InterstitialWrapper wrapper) {
            if (pluginListener != null) {
                pluginListener.sendEvent("interstitial_didloadfail", "Interstitial Ad loadfail()", wrapper.placeId);
            }
        }

        @Override
        public void onClick(InterstitialWrapper wrapper) {
            if (pluginListener != null) {
                pluginListener.sendEvent("interstitial_didclick", "Interstitial Ad onClicked()", wrapper.placeId);
            }
        }

        @Override
        public void onShow(InterstitialWrapper wrapper) {
            if (pluginListener != null) {
                pluginListener.sendEvent("interstitial_didshow", "Interstitial Ad onDisplayed()", wrapper.placeId);
            }
        }

        @Override
        public void onClose(InterstitialWrapper wrapper) {
            if (pluginListener != null) {
                pluginListener.sendEvent("interstitial_didclose", "Interstitial Ad onClosed()", wrapper.placeId);
            }

            // The map exists here because a wrapper is only built after getOrCreateWrapper has
            // created the map. shown never goes back to false on a wrapper and showInterstitial
            // skips shown wrappers, so this removal is what lets the placement be shown again.
            synchronized (wrappers) {
                //移除广告
                if (wrappers.containsKey(wrapper.placeId)) {
                    wrappers.remove(wrapper.placeId);
                }
            }
        }
    };

    /**
     * Serves as both the SDK wrapper and its own ad listener (see getOrCreateWrapper), turning SDK
     * callbacks into InterstitialEvents calls that carry this wrapper.
     */
    private static class InterstitialWrapper extends UPInterstitialWrapper implements UPInterstitialAdListener {
        protected interface InterstitialEvents {
            void onLoadSuccess(InterstitialWrapper wrapper);

            void onLoadFail(InterstitialWrapper wrapper);

            void onClick(InterstitialWrapper wrapper);

            void onShow(InterstitialWrapper wrapper);

            void onClose(InterstitialWrapper wrapper);
        }

        InterstitialEvents listener;
        //控制广告页面是否已显示
        boolean shown;
        /**
         * Set right after construction; it is both the map key and the id sent with every Unity
         * event.
         */
        String placeId;
        /**
         * Built on the first loadAd and reused by every later load of this wrapper.
         */
        UPInterstitialLoadCallback loadCallback;

        public InterstitialWrapper(Activity activity, String placeId) {
            super(activity, placeId);
        }

        public void loadAd() {
            if (loadCallback == null) {
                loadCallback = new UPInterstitialLoadCallback() {
                    @Override
                    public void onLoadSuccessed(String placementId) {
                        if (listener != null) {
                            listener.onLoadSuccess(InterstitialWrapper.this);
                        }
                    }

                    @Override
                    public void onLoadFailed(String placementId) {
                        if (listener != null) {
                            listener.onLoadFail(InterstitialWrapper.this);
                        }
                    }
                };
            }

            // Results come back through loadCallback to listener, then to pluginListener as
            // interstitial_didloadsuccess or interstitial_didloadfail.
            this.load(loadCallback);//传入 InterstitialLoadCallback 实例能获取广告加载回调事件
        }

        @Override
        public void onDisplayed() {
            // Set before the event is forwarded and never cleared; showInterstitial uses it to
            // refuse a second show of the same wrapper.
            shown = true;
            if (listener != null) {
                listener.onShow(this);
            }
        }

        @Override
        public void onClosed() {
            if (listener != null) {
                listener.onClose(this);
            }
        }

        @Override
        public void onClicked() {
            if (listener != null) {
                listener.onClick(this);
            }
        }
    }

    public static InterstitialManager getInstance() {
        // The null check and the creation both happen inside the class lock, so concurrent first
        // calls get the same instance.
        synchronized (InterstitialManager.class) {
            if (instance == null) {
                instance = new InterstitialManager();
            }
        }
        return instance;
    }

    /**
     * Returns the existing wrapper for the id or builds, wires and stores a new one, so callers
     * always get a wrapper back.
     */
    private InterstitialWrapper getOrCreateWrapper(String cpPlaceId) {
        InterstitialWrapper wrapper = null;
        // The map is created lazily, with a small initial capacity of 4.
        if(wrappers == null){
            wrappers = new ConcurrentHashMap<String, InterstitialWrapper>(4);
        }

        synchronized (wrappers) {
            if (wrappers.containsKey(cpPlaceId)) {
                wrapper = wrappers.get(cpPlaceId);
            }
        }
        // 创建wrapper
        if (wrapper == null) {
            // The wrapper is built with whatever activity is set at this moment.
            wrapper = new InterstitialWrapper(activity, cpPlaceId);
            // 设置一些监听
            wrapper.setUpInterstitialAdListener(wrapper);
            wrapper.placeId = cpPlaceId;
            wrapper.listener = listener;

            synchronized (wrappers) {
                wrappers.put(cpPlaceId,wrapper);
            }
        }

        return wrapper;
    }

    protected void setActivity(Activity activity) {
        this.activity = activity;
    }

    protected void setPluginListener(UnityListener pluginListener) {
        this.pluginListener = pluginListener;
    }

    /**
     * Only forwards to a wrapper that is already in the map and never creates one; an unknown id
     * is ignored.
     */
    protected void reportDidShow(String cpPlaceId, String message) {
        InterstitialWrapper wrapper = null;
        if (wrappers != null && wrappers.containsKey(cpPlaceId)) {
            wrapper = wrappers.get(cpPlaceId);
        }

        if (wrapper != null) {
            wrapper.reportILDidShow(message);
        }
    }

    /**
     * Asking whether an ad is ready creates and stores a wrapper for a new id; this returns false
     * when activity is null.
     */
    protected boolean isInterstitialReady(String cpPlaceId) {
        if (activity != null) {
            InterstitialWrapper wrapper = getOrCreateWrapper(cpPlaceId);
            PolyProxy.unityLogi("Innter ===>", "showInterstitial : " + wrapper + ",cpPlaceId: " + cpPlaceId);
            return wrapper == null ? false : wrapper.isReady();
        }
        return false;
    }

    /**
     * Each of the three failure paths sends interstitial_didloadfail with its own message; a null
     * or empty placement id counts as empty.
     */
    protected void loadInterstitial(String cpPlaceId) {
        if (activity == null) {
            if (pluginListener != null) {
                pluginListener.sendEvent("interstitial_didloadfail", "activity is null", cpPlaceId);
            }
        } else if (TextUtils.isEmpty(cpPlaceId)) {
            PolyProxy.unityLogi("Innter ===>", "插件回调对象依赖的cp广告位不能为空");

            if (pluginListener != null) {
                pluginListener.sendEvent("interstitial_didloadfail", "the cpPlaceId is empty", cpPlaceId);
            }
        } else {
            InterstitialWrapper wrapper = getOrCreateWrapper(cpPlaceId);
            if (wrapper != null) {
                wrapper.loadAd();
            } else if (pluginListener != null) {
                pluginListener.sendEvent("interstitial_didloadfail", "Interstitial Wrapper is not created", cpPlaceId);
            }
        }
    }

    protected void reportDidClick(String cpPlaceId, String message) {
        InterstitialWrapper wrapper = null;
        if (wrappers != null && wrappers.containsKey(cpPlaceId)) {
            wrapper = wrappers.get(cpPlaceId);
        }

        if (wrapper != null) {
            wrapper.reportILDidClick(message);
        }
    }

    /**
     * Shows the ad only when this wrapper has not been shown and reports ready; otherwise nothing
     * happens and no event is sent.
     */
    protected void showInterstitial(String cpPlaceId) {
        if (activity != null) {
            InterstitialWrapper wrapper = getOrCreateWrapper(cpPlaceId);
            PolyProxy.unityLogi("Innter ===>", "showInterstitial : " + cpPlaceId + ", loadview: " + wrapper.shown + ",ready: " + wrapper.isReady());
            if (!wrapper.shown) {
                if (wrapper.isReady()) {
                    PolyProxy.unityLogi("Innter ===>", "showInterstitial show()");
                    wrapper.show();
                }
            }
        }
    }

    protected void reportDidClose(String cpPlaceId, String message) {
        InterstitialWrapper wrapper = null;
        if (wrappers != null && wrappers.containsKey(cpPlaceId)) {
            wrapper = wrappers.get(cpPlaceId);
        }

        if (wrapper != null) {
            wrapper.reportILDidClose(message);
        }
    }
}
