/*
 * Connects Vungle reward video to the adapter interface. load takes the app and placement ids from
 * the affiliate entry, starts the Vungle SDK once per process if it is not yet running, and then
 * requests an ad. The load and play callbacks ignore events for other placements and pass the rest
 * to the load listener and the play listener. A failed playback is recorded so that
 * isRewardGranted can withhold the reward.
 */
package com.up.ads.adapter.rewardvideo.vungle;

import android.content.Context;
import android.text.TextUtils;

import com.up.ads.adapter.common.AdPlatform;
import com.up.ads.manager.load.AdLoadListener;
import com.up.ads.tool.AccessPrivacyInfoManager;
import com.up.ads.tool.AdLog;
import com.vungle.warren.AdConfig;
import com.vungle.warren.InitCallback;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;

/**
 * Vungle 激励视频接入
 */

public class VungleRewardVideoAdapter extends BaseRewardVideoAdapter {

    private String placementId;
    private String appId;

    private Context appContext;
    /**
     * Static, so it is shared by every instance: only one init runs at a time, and the flag is
     * cleared only when init fails, so a later load can retry.
     */
    private static boolean initStarted = false;

    private static String consentMessageVersion = "1.0.0";

    private AdLoadListener loadListener;
    /**
     * Set by a play error and cleared at the start of each show.
     */
    private boolean playFailed;

    LoadAdCallback loadCallback = new LoadAdCallback() {
        @Override
        public void onAdLoad(String id) {
            AdLog.debug("Video loaded callback from " + getType());
            // Callbacks are filtered by placement id, so events for any other placement are
            // ignored.
            if (id.equals(placementId)) {
                markLoaded();
                if (loadListener != null) {
                    loadListener.onLoadSuccess(affiliateInfo.getAdKey());
                }
            }
        }

        @Override
        public void onError(String id, Throwable throwable) {
            AdLog.debug("Video failed callback from " + getType());
            if (id.equals(placementId)) {
                if (loadListener != null) {
                    loadListener.onLoadFailed(affiliateInfo.getAdKey(), "VungleRewardVideoAdapter failed, throwable: " + throwable);
                }
            }
        }
    };

    PlayAdCallback playCallback = new PlayAdCallback() {
        @Override
        public void onAdEnd(String id, boolean closed, boolean action) {
            AdLog.debug("Video closed callback from " + getType() + ", close is " + closed + ", click is " + action);
            if (id.equals(placementId)) {
                if (playListener != null) {
                    // A click is reported before the close, so for a clicked ad the listener sees
                    // onAdClicked and then onAdClosed.
                    if (action) {
                        playListener.onAdClicked();
                    }
                    playListener.onAdClosed();
                }
            }
        }

        @Override
        public void onAdStart(String id) {
            AdLog.debug("Video opened callback from " + getType());
            if (id.equals(placementId)) {
                if (playListener != null) {
                    playListener.onAdOpened();
                }
            }
        }

        @Override
        public void onError(String id, Throwable throwable) {
            AdLog.debug("Video play failed callback from " + getType() + ", throwable: " + throwable);
            if (id.equals(placementId)) {
                // A play error reaches the play listener as a close, and playFailed withholds the
                // reward.
                playFailed = true;
                if (playListener != null) {
                    playListener.onAdClosed();
                }
            }
        }
    };

    private VungleRewardVideoAdapter(Context context) {
        appContext = context.getApplicationContext();
    }

    public static VungleRewardVideoAdapter create(Context context) {
        return new VungleRewardVideoAdapter(context);
    }

    private void loadRewardAd() {
        try {
            // Any exception thrown while requesting is reported as a load failure rather than
            // propagated.
            markLoading();
            Vungle.loadAd(placementId, loadCallback);
        } catch (Throwable exception) {
            if (loadListener != null) {
                loadListener.onLoadFailed(affiliateInfo.getAdKey(), "VungleRewardVideoAdapter failed, throwable: " + exception);
            }
        }
    }

    @Override
    public void load(AdLoadListener listener) {
        if(affiliateInfo == null) {
            AdLog.error("VungleRewardVideoAdapter mAffInfo == null");
            return;
        }

        // A missing app id or placement id stops the load without any callback to the listener.
        if(TextUtils.isEmpty(affiliateInfo.appId) || TextUtils.isEmpty(affiliateInfo.placementId)) {
            AdLog.error("VungleRewardVideoAdapter 配置有错，请检查配置参数");
            return;
        }

        // The load listener field is replaced on every call, so pending SDK callbacks report to
        // the most recent caller.
        this.loadListener = listener;
        appId = affiliateInfo.appId;
        placementId = affiliateInfo.placementId;
        try {
            if (Vungle.isInitialized()) {
                // When the SDK is already running, an ad that can already play is reported at once
                // instead of being requested again.
                if (isReady()) {
                    markReady();
                    if (listener != null) {
                        listener.onLoadSuccess(affiliateInfo.getAdKey());
                    }
                } else {
                    loadRewardAd();
                }
            } else if (!initStarted) {
                initStarted = true;
                Vungle.init(appId, appContext.getApplicationContext(), new InitCallback() {
                    @Override
                    public void onSuccess() {
                        try {
                            // Consent is opted in only when the privacy info was accepted; a
                            // failure here is only logged, and the ad request still goes ahead.
                            Vungle.Consent consent = AccessPrivacyInfoManager.isPrivacyInfoAccepted(appContext) ? Vungle.Consent.OPTED_IN : Vungle.Consent.OPTED_OUT;
                            Vungle.updateConsentStatus(consent, consentMessageVersion);
                        }catch (Throwable e){
                            AdLog.warn("vungle updateConsentStatus error with message: "+e.getMessage());
                        }
                        loadRewardAd();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // Clearing the flag lets the next load start init again.
                        initStarted = false;
                        if (loadListener != null) {
                            loadListener.onLoadFailed(affiliateInfo.getAdKey(), "VungleRewardVideoAdapter init failed, throwable: " + throwable);
                        }
                    }

                    @Override
                    public void onAutoCacheAdAvailable(String id) {
                        // An ad cached during init for this placement also counts as a successful
                        // load.
                        if (id.equals(placementId)) {
                            markReady();
                            if (loadListener != null) {
                                loadListener.onLoadSuccess(affiliateInfo.getAdKey());
                            }
                        }
                    }
                });
            } else if (loadListener != null) {
                // While an init started by another load is still running, this call fails at once
                // instead of waiting.
                loadListener.onLoadFailed(affiliateInfo.getAdKey(), "VungleRewardVideoAdapter init in progress");
            }
        } catch (Throwable e) {
            // Anything thrown by the SDK calls above becomes a load failure.
            if (loadListener != null) {
                loadListener.onLoadFailed(affiliateInfo.getAdKey(), "VungleRewardVideoAdapter init exception: " + e);
            }
        }
    }

    @Override
    public boolean isReady() {
        // Readiness is asked of the SDK directly for the current placement id, which only load
        // sets.
        return Vungle.canPlayAd(placementId);
    }

    @Override
    public void show() {
        if (isReady()) {
            playFailed = false;
            Vungle.playAd(placementId, new AdConfig(), playCallback);
        }
    }

    @Override
    public void restoreForPreload() {

    }

    @Override
    public void recycleForPreload() {

    }

    @Override
    public void destroy() {
    }

    @Override
    public String getType() {
        return AdPlatform.VUNGLE.getPlatformName();
    }

    @Override
    public boolean isRewardGranted() {
        // True unless the last playback reported a play error; before any show it is true.
        return !playFailed;
    }

}
