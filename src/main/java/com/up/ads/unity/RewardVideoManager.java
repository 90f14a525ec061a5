/*
 * Connects reward video ads to a Unity listener using one wrapper for all placements; the
 * placement id is only attached when an ad is shown. The wrapper is created lazily by
 * createWrapper once an activity is set, listens to its own SDK callbacks, and passes them through
 * a shared events object that sends named events to pluginListener. loadReward builds a single
 * load callback that reports on whichever wrapper exists when the result arrives. The wrapper is
 * never replaced or cleared, and the report methods do nothing until it exists.
 */
package com.up.ads.unity;

import android.app.Activity;

import com.up.ads.debug.LogSwitch;
import com.up.ads.wrapper.video.UPRewardVideoAdListener;
import com.up.ads.wrapper.video.UPRewardVideoLoadCallback;
import com.up.ads.wrapper.video.UPRewardVideoWrapper;

/**
 * <p>
 * 激励视频广告管理类
 * </p>
 *
 */
public class RewardVideoManager {
    // singleton
    private static RewardVideoManager instance = null;
    // the listener of unity
    private UnityListener pluginListener;
    /**
     * Must be set before loading, checking readiness or showing; each of those does nothing while
     * it is null.
     */
    private Activity activity;
    // the single reward video wrapper
    private RewardVideoWrapper rewardWrapper;
    /**
     * Events carry wrapper.placeId, which stays null until showReward assigns it, so load events
     * sent before the first show have a null id.
     */
    private RewardVideoWrapper.RewardVideoEvents listener = new RewardVideoWrapper.RewardVideoEvents() {

        @Override
        public void onLoadSuccess(RewardVideoWrapper wrapper) {
            if (pluginListener != null) {
                pluginListener.sendEvent("reward_didloadsuccess", "RewardVideo Ad onVideoAdLoadSuccess()", wrapper.placeId);
            }
        }

        @Override
        public void onLoadFail(RewardVideoWrapper wrapper) {
            if (pluginListener != null) {
                pluginListener.sendEvent("reward_didloadfail", "RewardVideo Ad onVideoAdLoadFail()", wrapper.placeId);
            }
        }

        @Override
        public void onClose(RewardVideoWrapper wrapper) {
            if (pluginListener != null) {
                pluginListener.sendEvent("reward_didclose", "RewardVideo Ad onVideoAdClosed()", wrapper.placeId);
            }
        }

        @Override
        public void onClick(RewardVideoWrapper wrapper) {
            if (pluginListener != null) {
                pluginListener.sendEvent("reward_didclick", "RewardVideo Ad onVideoAdClicked()", wrapper.placeId);
            }
        }

        @Override
        public void onOpen(RewardVideoWrapper wrapper) {
            if (pluginListener != null) {
                pluginListener.sendEvent("reward_didopen", "RewardVideo Ad onVideoAdDisplayed()", wrapper.placeId);
            }
        }

        // Only the placement id is sent to Unity; the reason string is not passed on.
        @Override
        public void onAbandon(RewardVideoWrapper wrapper, String reason) {
            if (pluginListener != null) {
                pluginListener.sendEvent("reward_didabandon", "RewardVideo Ad onVideoAdDontReward()", wrapper.placeId);
            }
        }

        @Override
        public void onGiven(RewardVideoWrapper wrapper) {
            if (pluginListener != null) {
                pluginListener.sendEvent("reward_didgiven", "RewardVideo Ad onVideoAdReward()", wrapper.placeId);
            }
        }
    };

    /**
     * Serves as both the SDK wrapper and its own video listener, turning SDK callbacks into
     * RewardVideoEvents calls.
     */
    private static class RewardVideoWrapper extends UPRewardVideoWrapper implements UPRewardVideoAdListener {
        protected interface RewardVideoEvents {
            void onLoadSuccess(RewardVideoWrapper wrapper);

            void onLoadFail(RewardVideoWrapper wrapper);

            void onClose(RewardVideoWrapper wrapper);

            void onClick(RewardVideoWrapper wrapper);

            void onOpen(RewardVideoWrapper wrapper);

            void onAbandon(RewardVideoWrapper wrapper, String reason);

            void onGiven(RewardVideoWrapper wrapper);
        }

        RewardVideoEvents listener;
        // the shown control
        boolean shown;
        String placeId;

        /**
         * Takes no placement id; one instance serves every placement, and placeId is set later by
         * showReward.
         */
        public RewardVideoWrapper(Activity activity) {
            super(activity);
        }

        @Override
        public void onVideoAdClicked() {
            if (listener != null) {
                listener.onClick(this);
            }
        }

        @Override
        public void onVideoAdClosed() {
            if (listener != null) {
                listener.onClose(this);
            }
        }

        @Override
        public void onVideoAdDisplayed() {
            // Set on display and never cleared; showReward only logs it and does not check it
            // before showing.
            shown = true;
            if (listener != null) {
                listener.onOpen(this);
            }
        }

        @Override
        public void onVideoAdDontReward(String reason) {
            if (listener != null) {
                listener.onAbandon(this, reason);
            }
        }

        @Override
        public void onVideoAdReward() {
            if (listener != null) {
                listener.onGiven(this);
            }
        }
    }

    public static RewardVideoManager getInstance() {
        // The whole check-and-create runs inside the class lock, so concurrent first calls share
        // one instance.
        synchronized (RewardVideoManager.class) {
            if (instance == null) {
                instance = new RewardVideoManager();
            }
        }
        return instance;
    }

    /**
     * Created once, on the first loadReward with an activity set, and reused for every later load.
     */
    UPRewardVideoLoadCallback loadCallback;

    private void createWrapper() {
        // Does nothing if there is no activity or the wrapper already exists, so calling it
        // repeatedly is harmless.
        if (activity != null && rewardWrapper == null) {
            rewardWrapper = new RewardVideoWrapper(activity);
            //the wrapper listens to its own video ad events
            rewardWrapper.setUpVideoAdListener(rewardWrapper);
            rewardWrapper.listener = listener;
        }
    }

    protected void setActivity(Activity activity) {
        this.activity = activity;
    }

    protected void setPluginListener(UnityListener pluginListener) {
        this.pluginListener = pluginListener;
    }

    protected void reportPluginShowDid(String message) {
        if (rewardWrapper != null) {
            rewardWrapper.reportPluginShowDid(message);
        }
    }

    protected void loadReward() {
        if (activity != null) {
            // The wrapper is only created inside this branch; later loads rely on the wrapper that
            // already exists, since it is never cleared.
            if (loadCallback == null) {
                if (rewardWrapper == null) {
                    createWrapper();
                }
                loadCallback = new UPRewardVideoLoadCallback() {
                    @Override
                    public void onLoadFailed() {
                        // rewardWrapper is read when the callback fires, not when the callback was
                        // built.
                        if (rewardWrapper != null) {
                            listener.onLoadFail(rewardWrapper);
                        }
                    }

                    @Override
                    public void onLoadSuccessed() {
                        if (rewardWrapper != null) {
                            listener.onLoadSuccess(rewardWrapper);
                        }
                    }
                };
            }

            rewardWrapper.load(loadCallback);//传入视频加载回调，开始加载广告
        }
    }

    protected void reportRewardGiven(String message) {
        if (rewardWrapper != null) {
            rewardWrapper.reportRDRewardGiven(message);
        }
    }

    protected void reportRewardCancel(String message) {
        if (rewardWrapper != null) {
            rewardWrapper.reportRDRewardCancel(message);
        }
    }

    /**
     * May create the wrapper as a side effect; returns false when there is no activity or the SDK
     * does not report ready.
     */
    protected boolean isRewardReady() {
        boolean ready = false;
        if (activity != null) {
            if(rewardWrapper == null){
                createWrapper();
            }
            if (rewardWrapper != null) {
                ready = rewardWrapper.isReady();
            }
        }
        return ready;
    }

    protected void reportRewardClick(String message) {
        if (rewardWrapper != null) {
            rewardWrapper.reportRDRewardClick(message);
        }
    }

    protected void reportRewardClose(String message) {
        if (rewardWrapper != null) {
            rewardWrapper.reportRDRewardClose(message);
        }
    }

    /**
     * When not ready, nothing is shown and no event reaches Unity.
     */
    protected void showReward(String placeId) {
        if (activity == null) {
            PolyProxy.unityLogi("Reward ===>", "showReward show() fail, mGameActivity is ull " );
            return;
        }
        if(rewardWrapper == null){
            PolyProxy.unityLogi("Reward ===>", "showReward show() fail, mSingleWrapper is ull " );
            // Creates the wrapper and carries on with the readiness check.
            createWrapper();
        }

        PolyProxy.unityLogi("Reward ===>", "showReward : " + placeId + ", loadview: " + rewardWrapper.shown + ",ready: " + rewardWrapper.isReady());
        if (rewardWrapper.isReady()) {
            PolyProxy.unityLogi("Reward ===>", "showReward show() : " + placeId);
            // Stored before show so that display, click, reward and close events sent during this
            // ad carry this placement id.
            rewardWrapper.placeId = placeId;
            rewardWrapper.show(placeId);
            // The extra show report to the wrapper is only sent when LogSwitch is enabled.
            if (LogSwitch.isEnabled()) {
                rewardWrapper.reportPluginShow("will show reward ad from plugin.");
            }
        } else {
            if (LogSwitch.isEnabled()) {
                rewardWrapper.reportPluginShow("try to show reward ad from plugin, but not ready.");
            }
        }
    }
}
