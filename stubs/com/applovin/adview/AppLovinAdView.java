// Stand-in for the AppLovin SDK's AppLovinAdView: a banner view whose load answers on the main looper.
package com.applovin.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinAdView extends FrameLayout {
    /** When false, loads fail as with no connection to the network. */
    public static volatile boolean reachable = true;

    private static final int SDK_DISABLED = -22;
    private static final int NO_NETWORK = -103;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final AppLovinSdk sdk;
    private final AppLovinAdSize adSize;
    private AppLovinAdLoadListener loadListener;
    private AppLovinAdClickListener clickListener;
    private volatile AppLovinAd ad;
    private volatile boolean destroyed;

    public AppLovinAdView(AppLovinSdk sdk, AppLovinAdSize adSize, Context context) {
        super(context);
        this.sdk = sdk;
        this.adSize = adSize;
    }

    public void setAdLoadListener(AppLovinAdLoadListener loadListener) {
        this.loadListener = loadListener;
    }

    public void setAdClickListener(AppLovinAdClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Answers 100 ms later on the main looper without any network request, failing only for an
     * empty SDK key or when reachable is false; the real SDK fetches an ad from its servers.
     */
    public void loadNextAd() {
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppLovinAdLoadListener l = loadListener;
                if (destroyed || l == null) {
                    return;
                }
                if (TextUtils.isEmpty(sdk.getSdkKey())) {
                    l.failedToReceiveAd(SDK_DISABLED);
                } else if (!reachable) {
                    l.failedToReceiveAd(NO_NETWORK);
                } else {
                    ad = new AppLovinAd() {
                    };
                    l.adReceived(ad);
                }
            }
        }, 100);
    }

    /** The user taps the loaded banner. */
    public void performAdClick() {
        AppLovinAdClickListener l = clickListener;
        AppLovinAd shown = ad;
        if (!destroyed && shown != null && l != null) {
            l.adClicked(shown);
        }
    }

    public void destroy() {
        destroyed = true;
        main.removeCallbacksAndMessages(null);
    }
}
