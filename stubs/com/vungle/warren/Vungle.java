// Stand-in for the Vungle ad network SDK: init, load and play answer on the main looper as the network would.
// Each placement loads one ad, which playing uses up; a played ad is watched to the end unless its playback fails.
// Whether the viewer presses the next ad's call to action, whether its playback fails and whether the network is
// reachable are the test's to set.
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class Vungle {

    public enum Consent {
        OPTED_IN,
        OPTED_OUT
    }

    /** When false, init and loads fail as with no connection to the network. */
    public static volatile boolean reachable = true;
    /** Whether the viewer presses the next ad's call to action. */
    public static volatile boolean nextAdClicked;
    /** Whether the next ad's playback fails. */
    public static volatile boolean nextPlayFails;

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final Set<String> cached = Collections.synchronizedSet(new HashSet<String>());
    private static volatile boolean initialized;

    public static boolean isInitialized() {
        return initialized;
    }

    public static void init(final String appId, Context context, final InitCallback callback) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!reachable || appId == null || appId.isEmpty()) {
                    callback.onError(new IllegalStateException("Vungle init failed for app " + appId));
                } else {
                    initialized = true;
                    callback.onSuccess();
                }
            }
        });
    }

    /** The user's consent travels with the network's own requests; this stand-in makes none. */
    public static void updateConsentStatus(Consent status, String consentMessageVersion) {
    }

    public static void loadAd(final String placementId, final LoadAdCallback callback) {
        if (!initialized) {
            throw new IllegalStateException("Vungle is not initialized");
        }
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (reachable) {
                    cached.add(placementId);
                    callback.onAdLoad(placementId);
                } else {
                    callback.onError(placementId, new IllegalStateException("no fill for " + placementId));
                }
            }
        }, 100);
    }

    public static boolean canPlayAd(String placementId) {
        return initialized && cached.contains(placementId);
    }

    public static void playAd(final String placementId, AdConfig config, final PlayAdCallback callback) {
        final boolean fails = nextPlayFails;
        nextPlayFails = false;
        if (!cached.remove(placementId) || fails) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(placementId, new IllegalStateException("cannot play an ad for " + placementId));
                }
            });
            return;
        }
        final boolean clicked = nextAdClicked;
        nextAdClicked = false;
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.onAdStart(placementId);
            }
        });
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onAdEnd(placementId, true, clicked);
            }
        }, 500);
    }
}
