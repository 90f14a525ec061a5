// Stand-in for the Facebook Audience Network SDK's AdView: a banner view whose load answers on the main looper.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements Ad {
    /** When false, loads fail as with no connection to the network. */
    public static volatile boolean reachable = true;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String placementId;
    private AdListener adListener;
    private volatile boolean loaded;
    private volatile boolean destroyed;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        if (adSize == null || adSize == AdSize.INTERSTITIAL) {
            throw new IllegalArgumentException("adSize");
        }
        // The size is only checked, never kept, so the view is not sized by it, unlike the
        // library's AdView.
        this.placementId = placementId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    @Override
    public void loadAd() {
        loaded = false;
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                AdListener l = adListener;
                if (destroyed || l == null) {
                    return;
                }
                if (TextUtils.isEmpty(placementId)) {
                    l.onError(AdView.this, new AdError(2001, "Internal Error: invalid placement id"));
                } else if (!reachable) {
                    l.onError(AdView.this, new AdError(1000, "Network Error"));
                } else {
                    loaded = true;
                    l.onAdLoaded(AdView.this);
                }
            }
        }, 100);
    }

    /** The user taps the loaded banner. */
    public void performAdClick() {
        AdListener l = adListener;
        if (!destroyed && loaded && l != null) {
            l.onAdClicked(this);
        }
    }

    @Override
    public void destroy() {
        destroyed = true;
        main.removeCallbacksAndMessages(null);
    }
}
