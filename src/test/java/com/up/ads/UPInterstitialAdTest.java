/*
 * Drives interstitial ads end to end under Robolectric: each test initialises the SDK in the
 * foreign zone, waits for the online config, then loads and shows placements through a listener.
 * All listener and load callbacks append to one shared list, and the tests assert on its exact
 * order. Together they cover the close dialog, the debug screen, per-placement readiness rules and
 * the give-up of a load that never fills.
 */
package com.up.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.up.ads.debug.AdDebugActivity;
import com.up.ads.manager.config.AdConfigManager;
import com.up.ads.wrapper.activity.UPInterstitialDialogActivity;
import com.up.ads.wrapper.interstitial.UPInterstitialAdListener;
import com.up.ads.wrapper.interstitial.UPInterstitialLoadCallback;
import com.vungle.warren.Vungle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import testsupport.Sdk;

@RunWith(RobolectricTestRunner.class)
public class UPInterstitialAdTest {

    private Activity activity;
    /**
     * Event log in arrival order, written by both the ad listener and the load callback; JUnit
     * builds a fresh test instance per method, so each test starts with it empty.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        // The framework's calendar (DateUtils.isToday) runs on Robolectric's clock: set it to today.
        ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis()));
        // Resets SDK state before init, so no config or cached ads carry over between tests.
        Sdk.freshUpAds();
        UPAdsSdk.init(RuntimeEnvironment.getApplication(), UPAdsSdk.UPAdsGlobalZone.UPAdsGlobalZoneForeign);
        // The config key is the ad type prefix joined to the placement name, here for the
        // sample_inter placement every other helper relies on.
        Sdk.await("the online config", () -> AdConfigManager.getInstance().getConfig("INTERSTITIAL_sample_inter") != null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Builds an ad with a recording listener and returns only once it reports ready, so callers
     * can show without loading first.
     */
    private UPInterstitialAd ad(String placement, String vunglePlacement) {
        UPInterstitialAd ad = new UPInterstitialAd(activity, placement);
        ad.setUpInterstitialAdListener(new UPInterstitialAdListener() {
            @Override
            public void onClicked() {
                heard.add("clicked");
            }

            @Override
            public void onClosed() {
                heard.add("closed");
            }

            @Override
            public void onDisplayed() {
                heard.add("displayed");
            }
        });
        // Waits until isReady is true; the Vungle check only runs after a false isReady and still
        // needs a true isReady to pass.
        Sdk.await(placement + " loaded", () -> ad.isReady() || Vungle.canPlayAd(vunglePlacement) && ad.isReady());
        return ad;
    }

    private UPInterstitialLoadCallback recordLoad() {
        return new UPInterstitialLoadCallback() {
            @Override
            public void onLoadSuccessed(String placementId) {
                heard.add("loaded " + placementId);
            }

            @Override
            public void onLoadFailed(String placementId) {
                heard.add("load failed " + placementId);
            }
        };
    }

    private void showAndClose(UPInterstitialAd ad) {
        int before = heard.size();
        ad.show();
        // Needs at least two new entries ending in closed, i.e. at least displayed then closed
        // after this show, before the caller asserts on the log.
        Sdk.await("the ad closed", () -> heard.size() >= before + 2 && heard.get(heard.size() - 1).equals("closed"));
    }

    @Test
    public void anInterstitialLoadsShowsAndReportsItsEvents() {
        UPInterstitialAd ad = ad("sample_inter", "SAMPLE_INTER");
        ad.load(recordLoad());
        // Read without waiting: the ad is already ready, so the test expects the success callback
        // to have fired during load and be the first entry.
        assertEquals("loaded sample_inter", heard.get(0));

        // Makes the next Vungle play report a click, which is why clicked sits between displayed
        // and closed below.
        Vungle.nextAdClicked = true;
        showAndClose(ad);
        assertEquals(List.of("loaded sample_inter", "displayed", "clicked", "closed"), heard);
        // The tracking rows arrive asynchronously, so they are awaited before their message fields
        // are checked.
        Sdk.await("the show, click and close events", () -> Sdk.row("_NEW_IL_SHOW") != null
                && Sdk.row("_NEW_IL_CLICK") != null && Sdk.row("_NEW_IL_CLOSE") != null);
        assertTrue(Sdk.row("_NEW_IL_SHOW").get("message").contains("__ad_id:sample_inter"));
        assertTrue(Sdk.row("_NEW_IL_CLOSE").get("message").contains("__aff_info:vungle_sample_inter"));

        Intent dialog = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UPInterstitialDialogActivity.class.getName(), dialog.getComponent().getClassName());
        // Builds the started dialog from its real intent, so a crash in its setup fails the test.
        Robolectric.buildActivity(UPInterstitialDialogActivity.class, dialog).setup();

        UPInterstitialAd.showInterstitialDebugActivity(activity);
        Intent debug = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdDebugActivity.class.getName(), debug.getComponent().getClassName());
        Robolectric.buildActivity(AdDebugActivity.class, debug).setup();
    }

    @Test
    public void theRemoveAdsDialogComesOnceADay() {
        UPInterstitialAd ad = ad("sample_inter", "SAMPLE_INTER");
        showAndClose(ad);
        assertEquals(UPInterstitialDialogActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        Sdk.await("the next ad", ad::isReady);
        showAndClose(ad);
        // getNextStartedActivity consumed the first dialog intent, so null here means the second
        // show on the same day started no activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aPlacementIsNotReadyBeforeItsDelayAfterInit() {
        UPInterstitialAd ad = new UPInterstitialAd(activity, "late_inter");
        // Calls load on every poll and stops once Vungle holds LATE_INTER, or once the placement's
        // config is absent.
        Sdk.await("the late ad loaded", () -> {
            ad.load(recordLoad());
            return Vungle.canPlayAd("LATE_INTER") || AdConfigManager.getInstance().getConfig("INTERSTITIAL_late_inter") == null;
        });
        assertFalse(ad.isReady());
    }

    @Test
    public void thePlacementsShowLimitIsKept() {
        UPInterstitialAd ad = ad("limited_inter", "LIMITED_INTER");
        showAndClose(ad);
        // isReady runs on each poll while the wait is for Vungle to hold LIMITED_INTER again, so
        // the false below cannot come from an empty cache.
        Sdk.await("the next ad loaded", () -> {
            ad.isReady();
            return Vungle.canPlayAd("LIMITED_INTER");
        });
        assertFalse("one show a day", ad.isReady());
    }

    @Test
    public void aBootPlacementIsAlwaysReadyAndRequestsItsAd() {
        UPInterstitialAd ad = new UPInterstitialAd(activity, "boot_inter");
        // Ready straight after construction, before any load call.
        assertTrue(ad.isReady());
        Sdk.await("the boot ad", () -> Vungle.canPlayAd("BOOT_INTER") || ad.isReady() && Vungle.canPlayAd("BOOT_INTER"));
    }

    @Test
    public void loadGivesUpAfterTwelveChecks() {
        // With Vungle unreachable nothing can fill, so only the give-up path can produce a
        // callback.
        Vungle.reachable = false;
        UPInterstitialAd ad = new UPInterstitialAd(activity, "sample_inter");
        ad.load(recordLoad());
        // Twelve five-second steps of main-looper time, 60 s in all, must pass without any
        // callback; the thirteenth step, at 65 s, must bring the one failure.
        for (int i = 0; i < 12 && heard.isEmpty(); i++) {
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        }
        assertTrue(heard.isEmpty());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(List.of("load failed sample_inter"), heard);
    }
}
