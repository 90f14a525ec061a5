/*
 * Checks how ParallelRequestStrategy splits a config's networks into running and waiting ones, and
 * how it retries failures. setUp resets the SDK, inits it for the foreign zone and builds an
 * interstitial config of three Vungle networks, v1 to v3, with parallel 2. The tests read the
 * strategy's private lists and counters by reflection, so renaming those fields breaks them.
 */
package com.up.ads.manager.strategy;

import static org.junit.Assert.assertEquals;

import com.up.ads.UPAdsSdk;
import com.up.ads.adapter.common.AdType;
import com.up.ads.adapter.common.AffiliateInfo;
import com.up.ads.manager.config.AdConfig;
import com.up.ads.manager.settings.SettingsManager;
import com.vungle.warren.Vungle;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import testsupport.Sdk;

@RunWith(RobolectricTestRunner.class)
public class ParallelRequestStrategyTest {

    /**
     * Tail of every config's JSON: three networks that differ only in name and placement (P1 to
     * P3). It closes both the array and the outer object, so it must be appended last.
     */
    private static final String AFFS = "\"affs\":["
            + "{\"platform\":\"vungle\",\"name\":\"v1\",\"app_id\":\"a\",\"placement_id\":\"P1\"},"
            + "{\"platform\":\"vungle\",\"name\":\"v2\",\"app_id\":\"a\",\"placement_id\":\"P2\"},"
            + "{\"platform\":\"vungle\",\"name\":\"v3\",\"app_id\":\"a\",\"placement_id\":\"P3\"}]}";
    private AdConfig config;

    @Before
    public void setUp() throws Exception {
        Sdk.freshUpAds();
        UPAdsSdk.init(RuntimeEnvironment.getApplication(), UPAdsSdk.UPAdsGlobalZone.UPAdsGlobalZoneForeign);
        config = new AdConfig(AdType.INTERSTITIAL, new JSONObject("{\"name\":\"p\",\"parallel\":2," + AFFS));
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(ParallelRequestStrategy strategy, String name) throws Exception {
        // getDeclaredField sees only fields declared on ParallelRequestStrategy itself and throws
        // NoSuchFieldException after a rename. The unchecked cast means a wrong T fails later, as
        // a ClassCastException at the caller.
        java.lang.reflect.Field field = ParallelRequestStrategy.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(strategy);
    }

    private static String names(List<AffiliateInfo> list) {
        // Joins the names in list order, e.g. "v1,v2", so the assertions check order as well as
        // membership.
        return list.stream().map(a -> a.name).collect(Collectors.joining(","));
    }

    @Test
    public void theParallelCountSplitsTheNetworksIntoActiveAndWaiting() throws Exception {
        ParallelRequestStrategy strategy = new ParallelRequestStrategy();
        strategy.setConfig(config);
        // With parallel 2 and three networks, the first two run and the third waits.
        assertEquals("v1,v2", names(field(strategy, "activeList")));
        assertEquals("v3", names(field(strategy, "waitingList")));

        ParallelRequestStrategy all = new ParallelRequestStrategy();
        // A parallel value of -1 puts all three networks in the active list.
        all.setConfig(new AdConfig(AdType.INTERSTITIAL, new JSONObject("{\"name\":\"q\",\"parallel\":-1," + AFFS)));
        assertEquals("v1,v2,v3", names(field(all, "activeList")));
    }

    @Test
    public void aFailedNetworkIsRetriedOnTheScheduleUpToTheMaximumAndTheNextWaitingOneStarts() throws Exception {
        // Allows at most two retries, with delays of 100 and then 300.
        SettingsManager.getInstance().update("t", new JSONObject("{\"max_retry\":2,\"retry_delays\":[100,300]}"));
        // Turns off Vungle's reachable flag so that every load fails and the retry path is taken.
        Vungle.reachable = false;
        ParallelRequestStrategy strategy = new ParallelRequestStrategy();
        strategy.setConfig(config);
        strategy.requestAd(RuntimeEnvironment.getApplication());

        // Retry counts are keyed by platform and placement, e.g. "vungle_P1" for v1.
        Map<String, Integer> retries = field(strategy, "retryCounts");
        Sdk.await("two retries of the first network", () -> Integer.valueOf(2).equals(retries.get("vungle_P1")));
        // Once v1 has used its retries, the waiting v3 must have moved into the active list beside
        // v1 and v2.
        assertEquals("v1,v2,v3", names(field(strategy, "activeList")));
        // A further second without a change shows no third retry past max_retry.
        long later = System.currentTimeMillis() + 1000;
        Sdk.await("a second more", () -> System.currentTimeMillis() > later);
        assertEquals(Integer.valueOf(2), retries.get("vungle_P1"));
    }
}
