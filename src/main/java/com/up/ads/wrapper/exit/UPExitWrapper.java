/*
 * Wraps one exit-ad adapter behind a readiness check and a show call. isReady looks up the exit
 * config for either the local-default or the "exit_ads" placement and builds a request strategy
 * from it. It keeps the current adapter if it is still valid and ready; otherwise it peeks a new
 * one from the strategy and attaches the internal listener. show posts to the main thread, runs
 * isReady again, shows the ad and logs a tracking event. The internal listener forwards adapter
 * events to the public listener and logs tracking with ad id, request id and encoded aff info.
 * mConfig stays null, and show does nothing, until some isReady call has found a config.
 */
package com.up.ads.wrapper.exit;

import android.content.Context;

import com.up.ads.adapter.common.AdType;
import com.up.ads.adapter.exit.ExitAdListener;
import com.up.ads.adapter.exit.inner.BaseExitAdapter;
import com.up.ads.manager.config.AdConfig;
import com.up.ads.manager.config.AdConfigManager;
import com.up.ads.manager.strategy.RequestStrategy;
import com.up.ads.manager.strategy.RequestStrategyFactory;
import com.up.ads.tool.AdLog;
import com.up.ads.tool.Helper;
import com.up.ads.tool.TrackingHelper;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class UPExitWrapper {
    /**
     * Replaced in isReady when it is not both valid and ready; the listener callbacks read it for
     * tracking fields.
     */
    private BaseExitAdapter mExitAdapter;
    /**
     * Overwritten by every isReady call and stays null until a config is found; show checks it
     * before doing anything.
     */
    private AdConfig mConfig;
    private String mPlacement;
    private Context mContext;
    /**
     * Recreated by every isReady call that finds a config.
     */
    private RequestStrategy<BaseExitAdapter> mRequest;
    /**
     * May be null; each callback checks it before forwarding.
     */
    private UPExitAdListener mUpExitListener;

    protected UPExitWrapper(Context context) {
        // Only the application context is kept, not the context the caller passed in.
        mContext = context.getApplicationContext();
    }

    public boolean isReady() {
        boolean readyRes;

        try {
            // The flag picks both the config key and the placement, e.g. with the flag false the
            // key is AdType.EXIT + "_exit_ads" and the placement is "exit_ads".
            if (AdConfigManager.useLocalDefault) {
                mConfig = AdConfigManager.getInstance().getConfig(AdType.EXIT + "_local_default");
                mPlacement = "local_default";
            } else {
                mConfig = AdConfigManager.getInstance().getConfig(AdType.EXIT + "_exit_ads");
                mPlacement = "exit_ads";
            }

            // With no config, a not-found event is tracked with type and placement and false is
            // returned; mRequest and mExitAdapter are left as they were.
            if (null == mConfig) {
                HashMap<String, String> extras = new HashMap<String, String>();
                extras.put("__ad_type", "exit_ads");
                extras.put("__ad_id", mPlacement);
                TrackingHelper.build().setKey("_NEW_NT_FOUND_ADID").addParams(extras).log();
                AdLog.warn("退出广告位" + mPlacement + "没有查询到有效配置，请稍后重试");
                readyRes = false;
            } else {
                // A fresh strategy each call means any peek uses the config just looked up.
                mRequest = RequestStrategyFactory.create(mConfig);

                // An adapter that is both valid and ready is kept, so an already loaded ad is
                // reused instead of peeking again.
                boolean isReadied = false;
                if (mExitAdapter != null) {
                    if (mExitAdapter.isValid()) {
                        if (mExitAdapter.isReady()) {
                            isReadied = true;
                        }
                    }
                }
                AdLog.debug("UPExitWrapper: mExitAdapter isReady: " + isReadied);
                if (!isReadied) {
                    // Current adapter is not usable, take the next one from the request strategy
                    AdLog.debug("UPExitWrapper peek");
                    // The peek may return null, which is handled below.
                    mExitAdapter = mRequest.peek(mContext, null, true);
                }
                if (mExitAdapter != null) {
                    // The listener is attached again even to a kept adapter, so events from
                    // whichever adapter is held go through mExitListener.
                    mExitAdapter.setListener(mExitListener);
                    AdLog.debug("UPExitWrapper peek\u6210\u529f\uff0c \u8054\u76df: " + mExitAdapter.getType());
                } else {
                    AdLog.debug("UPExitWrapper peek\u5931\u8d25");
                }

                // Readiness is checked again on the adapter now held, so a newly peeked adapter
                // that has not loaded yet makes this return false.
                isReadied = false;
                if (mExitAdapter != null) {
                    if (mExitAdapter.isValid()) {
                        if (mExitAdapter.isReady()) {
                            isReadied = true;
                        }
                    }
                }
                readyRes = isReadied;
                AdLog.info("退出广告 isReady return: " + isReadied);
            }
        } catch (Throwable t) {
            readyRes = false;
            AdLog.error(t.getMessage());
            TrackingHelper.build().error("UPExitWrapper isReady: " + t.getMessage());
            AdLog.info("退出广告 isReady return: " + readyRes);
        }

        return readyRes;
    }

    /**
     * Adapter events land here; the public listener is notified before tracking runs, so a
     * tracking failure cannot stop that call.
     */
    private ExitAdListener mExitListener = new ExitAdListener() {
        @Override
        public void onAdShown() {
            AdLog.debug("UPExitWrapper onDisplayed");
            if (mUpExitListener != null) {
                mUpExitListener.onDisplayed();
            }

            try {
                Map<String, String> extras = new HashMap<String, String>();
                if (mExitAdapter != null
                        && mExitAdapter.getAdInfo() != null
                        && mExitAdapter.getAdInfo().affInfo != null) {
                    // Aff info is added only when present and is URL-encoded as UTF-8.
                    extras.put("__aff_info", URLEncoder.encode(mExitAdapter.getAdInfo().affInfo, "UTF-8"));
                }
                extras.put("__ad_id", mConfig.getAdId());
                extras.put("__req_id", mExitAdapter.getRequestId());
                TrackingHelper.build().setKey("_NEW_ETA_SHOWOK").addParams(extras).log();
            } catch (Throwable t) {
                AdLog.error(t.getMessage());
                TrackingHelper.build().error("UPExitWrapper onDisplayed: " + t.getMessage());
            }
        }

        @Override
        public void onAdClosed() {
            AdLog.debug("UPExitWrapper onClosed");
            // A close is handled by the adapter only; the public listener gets no close callback.
            if (mExitAdapter != null) {
                mExitAdapter.handleClose();
            }
        }

        @Override
        public void onAdClicked() {
            AdLog.debug("UPExitWrapper onClicked");
            if (mUpExitListener != null) {
                mUpExitListener.onClicked();
            }

            try {
                // The key depends on the display type: "list" gives _NEW_ETA_CLICK_LIST, while any
                // other value gives _NEW_ETA_CLICK_INT.
                String trackingKey = mExitAdapter.getAdInfo() != null && "list".equals(mExitAdapter.getAdInfo().displayType) ? "_NEW_ETA_CLICK_LIST" : "_NEW_ETA_CLICK_INT";
                Map<String, String> extras = new HashMap<String, String>();
                if (mExitAdapter != null
                        && mExitAdapter.getAdInfo() != null
                        && mExitAdapter.getAdInfo().affInfo != null) {
                    extras.put("__aff_info", URLEncoder.encode(mExitAdapter.getAdInfo().affInfo, "UTF-8"));
                }
                extras.put("__ad_id", mConfig.getAdId());
                extras.put("__req_id", mExitAdapter.getRequestId());
                TrackingHelper.build().setKey(trackingKey).addParams(extras).log();
            } catch (Throwable t) {
                AdLog.error(t.getMessage());
                TrackingHelper.build().error("UPExitWrapper onClicked: " + t.getMessage());
            }
        }

        @Override
        public void onMoreClicked() {
            AdLog.debug("UPExitWrapper onClickMore");
            if (mUpExitListener != null) {
                mUpExitListener.onClickedMore();
            }

            try {
                Map<String, String> extras = new HashMap<String, String>();
                if (mExitAdapter != null
                        && mExitAdapter.getAdInfo() != null
                        && mExitAdapter.getAdInfo().affInfo != null) {
                    extras.put("__aff_info", URLEncoder.encode(mExitAdapter.getAdInfo().affInfo, "UTF-8"));
                }
                extras.put("__ad_id", mConfig.getAdId());
                extras.put("__req_id", mExitAdapter.getRequestId());
                TrackingHelper.build().setKey("_NEW_ETA_CLICK_MORE").addParams(extras).log();
            } catch (Throwable t) {
                AdLog.error(t.getMessage());
                TrackingHelper.build().error("UPExitWrapper onClickMore: " + t.getMessage());
            }
        }

        @Override
        public void onExitClicked() {
            // Exit and cancel are forwarded only, with no tracking event.
            AdLog.debug("UPExitWrapper onExit");
            if (mUpExitListener != null) {
                mUpExitListener.onExit();
            }
        }

        @Override
        public void onCancelClicked() {
            AdLog.debug("UPExitWrapper onCancel");
            if (mUpExitListener != null) {
                mUpExitListener.onCancel();
            }
        }
    };

    /**
     * Callbacks read this field when each event fires, so a listener set later still receives the
     * events that come after.
     */
    public void setUpExitAdListener(UPExitAdListener listener) {
        mUpExitListener = listener;
    }

    public void show() {
        // Does nothing until an isReady call has found a config.
        if (mConfig != null) {
            // The work is posted to the main thread, so this method returns before the ad is
            // shown.
            Helper.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (null != mExitAdapter) {
                            // isReady runs again here and may swap the adapter, so the ad shown
                            // and logged is whichever adapter it leaves in place.
                            if (isReady()) {
                                AdLog.debug("退出广告展示, 联盟：" + mExitAdapter.getAdInfo().platform);
                                mExitAdapter.show();
                                Map<String, String> extras = new HashMap<String, String>();
                                if (mExitAdapter != null
                                        && mExitAdapter.getAdInfo() != null
                                        && mExitAdapter.getAdInfo().affInfo != null) {
                                    extras.put("__aff_info", URLEncoder.encode(mExitAdapter.getAdInfo().affInfo, "UTF-8"));
                                }
                                extras.put("__ad_id", mConfig.getAdId());
                                extras.put("__req_id", mExitAdapter.getRequestId());
                                // _NEW_ETA_SHOW is logged right after the show call;
                                // _NEW_ETA_SHOWOK is logged later, from onAdShown.
                                TrackingHelper.build().setKey("_NEW_ETA_SHOW").addParams(extras).log();
                            }
                        }
                    } catch (Throwable t) {
                        // Errors are logged and tracked but not rethrown on the main thread.
                        AdLog.error(t.getMessage());
                        TrackingHelper.build().error("UPExitWrapper show: " + t.getMessage());
                    }
                }
            });
        }
    }
}
