// Stand-in for the myTarget (VK) SDK's MyTargetView: a banner view whose load answers on the main looper.
package com.my.target.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class MyTargetView extends FrameLayout {
    /** When false, loads fail as with no connection to the network. */
    public static volatile boolean reachable = true;

    public interface MyTargetViewListener {
        void onLoad(MyTargetView myTargetView);

        void onNoAd(String reason, MyTargetView myTargetView);

        void onClick(MyTargetView myTargetView);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private int slotId;
    /** 0: 320x50, 1: 300x250, 2: 728x90. */
    private int adSize;
    private MyTargetViewListener listener;
    private volatile boolean loaded;
    private volatile boolean destroyed;

    public MyTargetView(Context context) {
        super(context);
    }

    public void init(int slotId, int adSize) {
        this.slotId = slotId;
        this.adSize = adSize;
    }

    public void setListener(MyTargetViewListener listener) {
        this.listener = listener;
    }

    public void load() {
        loaded = false;
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                MyTargetViewListener l = listener;
                if (destroyed || l == null) {
                    return;
                }
                if (slotId <= 0) {
                    l.onNoAd("invalid slot id " + slotId, MyTargetView.this);
                } else if (!reachable) {
                    l.onNoAd("network error", MyTargetView.this);
                } else {
                    loaded = true;
                    l.onLoad(MyTargetView.this);
                }
            }
        }, 100);
    }

    /** Starts showing the loaded banner; this stand-in has nothing to rotate. */
    public void start() {
    }

    /** The user taps the loaded banner. */
    public void performAdClick() {
        MyTargetViewListener l = listener;
        if (!destroyed && loaded && l != null) {
            l.onClick(this);
        }
    }

    public void destroy() {
        destroyed = true;
        main.removeCallbacksAndMessages(null);
    }
}
