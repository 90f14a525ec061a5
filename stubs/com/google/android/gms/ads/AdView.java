// Stand-in for the Google Mobile Ads (AdMob) SDK's AdView: a banner view whose load answers on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    /** When false, loads fail as with no connection to the network. */
    public static volatile boolean reachable = true;

    private static final int ERROR_CODE_INVALID_REQUEST = 1;
    private static final int ERROR_CODE_NETWORK_ERROR = 2;

    private final Handler main = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private volatile boolean loaded;
    private volatile boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        if (adSize == null) {
            throw new IllegalStateException("The ad size must be set before loadAd is called.");
        }
        loaded = false;
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                AdListener l = adListener;
                if (destroyed || l == null) {
                    return;
                }
                if (TextUtils.isEmpty(adUnitId)) {
                    l.onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
                } else if (!reachable) {
                    l.onAdFailedToLoad(ERROR_CODE_NETWORK_ERROR);
                } else {
                    loaded = true;
                    l.onAdLoaded();
                }
            }
        }, 100);
    }

    /** The user taps the loaded banner: its landing page opens outside the app. */
    public void performAdClick() {
        AdListener l = adListener;
        if (!destroyed && loaded && l != null) {
            l.onAdLeftApplication();
        }
    }

    public void destroy() {
        destroyed = true;
        main.removeCallbacksAndMessages(null);
    }
}
