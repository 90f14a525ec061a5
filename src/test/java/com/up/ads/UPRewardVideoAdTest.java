/*
 * Drives the rewarded-video flow under Robolectric. start() runs SDK init, waits for the
 * sample_vido config and attaches a listener, while the load callback writes into the same event
 * list. Init is kept out of setUp, so tests can set debug mode or Vungle flags first. The tests
 * cover the reward path, a failed playback, a load that never fills, retrying a failed Vungle init
 * and the one-minute refill window.
 */
package com.up.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.up.ads.adapter.common.AdType;
import com.up.ads.debug.AdDebugActivity;
import com.up.ads.manager.config.AdConfigManager;
import com.up.ads.manager.strategy.RequestStrategyFactory;
import com.up.ads.wrapper.video.UPRewardVideoAdListener;
import com.up.ads.wrapper.video.UPRewardVideoLoadCallback;
import com.vungle.warren.Vungle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import testsupport.Sdk;

@RunWith(RobolectricTestRunner.class)
public class UPRewardVideoAdTest {

    /**
     * Listener and load events in arrival order; each test starts with an empty list.
     */
    private final List<String> heard = new ArrayList<>();
    private UPRewardVideoAd video;

    @Before
    public void setUp() {
        Sdk.freshUpAds();
    }

    private void start() {
        UPAdsSdk.init(RuntimeEnvironment.getApplication(), UPAdsSdk.UPAdsGlobalZone.UPAdsGlobalZoneForeign);
        // Blocks until the REWARDVIDEO config for sample_vido exists; a load before that point is
        // not what these tests exercise.
        Sdk.await("the online config", () -> AdConfigManager.getInstance().getConfig("REWARDVIDEO_sample_vido") != null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        video = UPRewardVideoAd.getInstance(activity);
        video.setUpVideoAdListener(new UPRewardVideoAdListener() {
            @Override
            public void onVideoAdDisplayed() {
                heard.add("displayed");
            }

            @Override
            public void onVideoAdClicked() {
                heard.add("clicked");
            }

            @Override
            public void onVideoAdClosed() {
                heard.add("closed");
            }

            @Override
            public void onVideoAdReward() {
                heard.add("reward");
            }

            @Override
            public void onVideoAdDontReward(String reason) {
                heard.add("no reward: " + reason);
            }
        });
    }

    /**
     * One shared load callback, so repeated load calls in a test all log into the same list.
     */
    private final UPRewardVideoLoadCallback callback = new UPRewardVideoLoadCallback() {
        @Override
        public void onLoadSuccessed() {
            heard.add("loaded");
        }

        @Override
        public void onLoadFailed() {
            heard.add("load failed");
        }
    };

    /**
     * Load, wait for the success event, confirm readiness, show sample_vido, then wait for the
     * close; every test that shows goes through here.
     */
    private void loadAndShow() {
        video.load(callback);
        Sdk.await("the video loaded", () -> heard.contains("loaded"));
        assertTrue(video.isReady());
        video.show("sample_vido");
        Sdk.await("the video closed", () -> heard.contains("closed"));
    }

    @Test
    public void aWatchedVideoIsRewardedAndTheDebugScreenShowsItsRecords() {
        // Set before start() so init runs with debugging on, which this test relies on for the
        // debug screen's records.
        UPAdsSdk.setDebuggable(true);
        start();
        loadAndShow();
        // No clicked entry, because no click is requested from Vungle in this test.
        assertEquals(List.of("loaded", "displayed", "reward", "closed"), heard);
        Sdk.await("the reward events", () -> Sdk.row("_NEW_RD_SHOW") != null && Sdk.row("_NEW_RD_REWARD") != null);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UPRewardVideoAd.showVideoDebugActivity(activity);
        AdDebugActivity screen = Robolectric.buildActivity(AdDebugActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ListView list = screen.findViewById(R.id.ad_debug_listView);
        String records = null;
        // Scans every adapter row and keeps the status text of the sample_vido row; if none
        // matches, records stays null and the contains check below throws.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if ("sample_vido".equals(((TextView) row.findViewById(R.id.ad_debug_placement)).getText().toString())) {
                records = ((TextView) row.findViewById(R.id.ad_debug_status)).getText().toString();
            }
        }
        // The newline-prefixed checks require displayed and closed to be later lines of the status
        // text, not just substrings; records is the failure message, so a mismatch prints it.
        assertTrue(records, records.contains("load success") && records.contains("\ndisplayed") && records.contains("\nclosed"));
    }

    @Test
    public void aVideoWhosePlaybackFailsClosesWithoutAReward() {
        start();
        Vungle.nextPlayFails = true;
        loadAndShow();
        assertEquals("loaded", heard.get(0));
        // Playback failure must bring a no-reward entry and then closed, with no displayed or
        // reward entry between them.
        assertTrue(heard.toString(), heard.get(1).startsWith("no reward") && heard.get(2).equals("closed"));
    }

    @Test
    public void withNothingLoadedTheLoadFailsAfterItsChecks() {
        Vungle.reachable = false;
        start();
        video.load(callback);
        // Up to fourteen five-second steps, 70 s of looper time, stopping as soon as any event
        // arrives; exactly one failure must appear.
        for (int i = 0; i < 14 && heard.isEmpty(); i++) {
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        }
        assertEquals(List.of("load failed"), heard);
    }

    @Test
    public void aFailedVungleInitIsTriedAgainByTheNextLoad() {
        Vungle.reachable = false;
        start();
        video.load(callback);
        // Waits until init has failed and VungleRewardVideoAdapter's initStarted flag is false
        // again, so the next load has to start a new init.
        Sdk.await("the failed init", () -> !Vungle.isInitialized()
                && !(Boolean) Sdk.get(com.up.ads.adapter.rewardvideo.vungle.VungleRewardVideoAdapter.class, "initStarted"));
        Vungle.reachable = true;
        video.load(callback);
        Sdk.await("the video loaded", () -> heard.contains("loaded"));
        assertTrue(Vungle.isInitialized());
    }

    @Test
    public void rewardedPlacementsAreNotRefilledWithinAMinute() throws Exception {
        start();
        loadAndShow();
        video.load(callback);
        // Uses the real clock: about 1.5 s gives any refill request time to land, and canPlayAd
        // must still be false.
        long later = System.currentTimeMillis() + 1500;
        Sdk.await("a moment", () -> System.currentTimeMillis() > later);
        assertFalse("no refill within 60 s", Vungle.canPlayAd("SAMPLE_VIDEO"));

        Object strategy = RequestStrategyFactory.create(AdConfigManager.getInstance().getConfig(AdType.REWARDVIDEO + "_sample_vido"));
        java.lang.reflect.Field last = strategy.getClass().getDeclaredField("lastFillUpTime");
        last.setAccessible(true);
        // Moves lastFillUpTime 61000 ms back, one second past the 60 s window named above, so the
        // next load counts as due for a refill.
        last.setLong(strategy, System.currentTimeMillis() - 61000);
        video.load(callback);
        Sdk.await("the refill after a minute", () -> Vungle.canPlayAd("SAMPLE_VIDEO"));
    }
}
