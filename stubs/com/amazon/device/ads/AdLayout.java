// Stand-in for the Amazon Mobile Ads SDK's AdLayout: a banner view whose load answers on the main looper.
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.FrameLayout;

public class AdLayout extends FrameLayout implements Ad {
    /** When false, loads fail as with no connection to the network. */
    public static volatile boolean reachable = true;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final AdSize adSize;
    private AdListener listener;
    private volatile boolean loaded;
    private volatile boolean destroyed;

    public AdLayout(Context context, AdSize adSize) {
        super(context);
        this.adSize = adSize;
    }

    @Override
    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    /** Loads with the app key given to AdRegistration; false when a load could not start. */
    @Override
    public boolean loadAd() {
        if (destroyed) {
            return false;
        }
        loaded = false;
        final String appKey = AdRegistration.appKey;
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                AdListener l = listener;
                if (destroyed || l == null) {
                    return;
                }
                if (TextUtils.isEmpty(appKey)) {
                    l.onAdFailedToLoad(AdLayout.this,
                            new AdError(AdError.ErrorCode.REQUEST_ERROR, "Application key is not set"));
                } else if (!reachable) {
                    l.onAdFailedToLoad(AdLayout.this,
                            new AdError(AdError.ErrorCode.NETWORK_ERROR, "Could not reach the ad server"));
                } else {
                    loaded = true;
                    l.onAdLoaded(AdLayout.this, new AdProperties());
                }
            }
        }, 100);
        return true;
    }

    /**
     * The user taps the loaded banner. Amazon's AdListener has no click callback: the ad opens its landing page,
     * reported as onAdExpanded.
     */
    public void performAdClick() {
        AdListener l = listener;
        if (!destroyed && loaded && l != null) {
            l.onAdExpanded(this);
        }
    }

    @Override
    public void destroy() {
        destroyed = true;
        main.removeCallbacksAndMessages(null);
    }
}
