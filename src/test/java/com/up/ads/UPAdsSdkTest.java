/*
 * Robolectric tests of UPAdsSdk against the HTTP server started by StandInServer, whose request
 * log lets tests count calls by path, with the Ads switches shaping its answers. They cover init
 * with config loading and preloading, the region check and its cache, and skipping an unchanged
 * config download. They also cover A/B configs, the privacy dialog, EU consent kept per device,
 * ids and the check-in on resume, locale independence, and requests that fail or return unreadable
 * answers. Sdk.freshUpAds resets the SDK between starts, while stored preferences stay unless a
 * test clears them.
 */
package com.up.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.up.ads.manager.config.AdConfigManager;
import com.up.ads.remote.RemoteRequest;
import com.up.ads.remote.ServerUrls;
import com.up.ads.remote.callback.HttpCallback;
import com.up.ads.tool.AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum;
import com.up.ads.tool.SpHelper;
import com.up.ads.tool.TrackingHelper;
import com.up.ads.wrapper.activity.UPAccessPrivacyInfoNotifyActivity;
import com.vungle.warren.Vungle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.Ads;
import standin.StandInServer;
import testsupport.Sdk;

@RunWith(RobolectricTestRunner.class)
public class UPAdsSdkTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Sdk.freshUpAds();
    }

    /**
     * Starts in the foreign zone and waits for INTERSTITIAL_sample_inter, a key in the type_name
     * form AdConfigManager builds, so callers begin with the online config applied.
     */
    private void startForeign() {
        UPAdsSdk.init(context, UPAdsSdk.UPAdsGlobalZone.UPAdsGlobalZoneForeign);
        Sdk.await("the online config", () -> AdConfigManager.getInstance().getConfig("INTERSTITIAL_sample_inter") != null);
    }

    private static long requests(String suffix) {
        // The log may hold requests from earlier tests, so callers compare against a count taken
        // before their own action.
        return StandInServer.start().log.stream().filter(line -> line.endsWith(suffix)).count();
    }

    @Test
    public void initLoadsTheConfigsAndPreloadsThePlacements() {
        assertFalse(UPAdsSdk.isInited());
        startForeign();
        assertTrue(UPAdsSdk.isInited());
        assertTrue(UPAdsSdk.getInitTimestamp() > 0);
        assertTrue(UpBaseSdk.baseFlavorIsForeign());
        // Any one of the three placements being playable shows that preloading ran after the
        // config arrived.
        Sdk.await("a preloaded video ad", () -> Vungle.canPlayAd("SAMPLE_INTER") || Vungle.canPlayAd("SAMPLE_VIDEO")
                || Vungle.canPlayAd("DEMO_DOMESTIC"));
        // The config's aff_names end up stored under key_aff_names, in config order.
        assertEquals("facebook_exo_player,support_gson27,vungle,admob,facebook,vk,applovin,amazon",
                SpHelper.getString(context, "key_aff_names"));
        assertEquals(context.getPackageName(), TrackingHelper.CONFIG_MAP.get("__pkg"));

        TrackingHelper.build().setKey("_NEW_TEST_EVENT").addParams(Map.of("k", "v")).log();
        TrackingHelper.build().error("something broke");
        // The error is logged as _NEW_SDK_ERROR with its text in __msg, spaces turned into
        // underscores: something broke becomes something_broke.
        Sdk.await("the tracking event and error", () -> Sdk.row("_NEW_TEST_EVENT") != null && Sdk.row("_NEW_SDK_ERROR") != null);
        assertEquals("[k:v]", Sdk.row("_NEW_TEST_EVENT").get("message"));
        // Tracking events carry the SDK's app key as pid.
        assertEquals("up_demo_app_key", Sdk.row("_NEW_TEST_EVENT").get("pid"));
        assertTrue(Sdk.row("_NEW_SDK_ERROR").get("message").contains("__msg:something_broke"));
    }

    @Test
    public void theRegionIsCheckedOnceAndAFailedCheckFallsBackToForeign() {
        long before = requests("/get_country_code");
        // CN makes the region domestic, so baseFlavorIsForeign is false.
        Ads.countryOverride = "CN";
        UPAdsSdk.init(context);
        Sdk.await("the sdk", UPAdsSdk::isInited);
        assertFalse(UpBaseSdk.baseFlavorIsForeign());
        // Each host in ServerUrls.countryCodeHosts is asked at least once, counted from the number
        // taken before init.
        Sdk.await("every geo host asked", () -> requests("/get_country_code") >= before + ServerUrls.countryCodeHosts.length);
        long checks = requests("/get_country_code");

        Sdk.freshUpAds();
        UPAdsSdk.init(context);
        Sdk.await("the sdk", UPAdsSdk::isInited);
        // On the second start the stored region is reused and no further country requests are
        // made.
        assertFalse("cached", UpBaseSdk.baseFlavorIsForeign());
        assertEquals(checks, requests("/get_country_code"));

        // Clearing the up_ads_sdk preferences drops the cached region, so the third start checks
        // again.
        context.getSharedPreferences("up_ads_sdk", Context.MODE_PRIVATE).edit().clear().commit();
        Sdk.freshUpAds();
        // With the geo hosts failing, the region falls back to foreign.
        Ads.geoDown = true;
        UPAdsSdk.init(context);
        Sdk.await("the sdk", UPAdsSdk::isInited);
        assertTrue(UpBaseSdk.baseFlavorIsForeign());
    }

    @Test
    public void anUnchangedConfigVersionIsNotDownloadedAgain() {
        startForeign();
        // The first start downloads the online config exactly once.
        assertEquals(1, Ads.onlineConfigRequests.size());
        long versionChecks = requests("/ver.php");

        Sdk.freshUpAds();
        startForeign();
        // The next start checks the version once more. With the version unchanged and the saved
        // copy present, it downloads nothing, which matches the cached path in
        // AdConfigManager.loadOnlineConfig.
        assertEquals(versionChecks + 1, requests("/ver.php"));
        assertEquals(0, Ads.onlineConfigRequests.size());
        // A key the config does not list gives null.
        assertNull("a placement missing from the config", AdConfigManager.getInstance().getConfig("INTERSTITIAL_nowhere"));
    }

    @Test
    public void abTestConfigComesPerPlacementUnlessSwitchedOff() {
        // No A/B config exists before any init call.
        assertNull("not inited", UPAdsSdk.getAbtConfig("sample_inter"));
        // Called before the SDK starts. The last check in this test shows that player-9 never
        // reaches the A/B server.
        UPAdsSdk.initAbtConfigJson("player-9", false, 0, "", "", -1, null);
        startForeign();
        Sdk.await("the start-up's own A/B config", () -> UPAdsSdk.getAbtConfig("pass") != null);
        // An empty id and then player-2; the config awaited next must be player-2's.
        UPAdsSdk.initAbtConfigJson("", false, 0, "", "", -1, null);
        UPAdsSdk.initAbtConfigJson("player-2", false, 0, "", "", -1, null);

        // The expected group comes from the id's hash. floorMod keeps the result at 0 or 1 even
        // for a negative hash, and 0 means A.
        String group = Math.floorMod("player-2".hashCode(), 2) == 0 ? "A" : "B";
        Sdk.await("player-2's group", () -> group.equals(UPAdsSdk.getAbtConfig("sample_inter").optString("group")));
        // The string form of another placement's config must carry the same group.
        assertTrue(UPAdsSdk.getAbtConfigString("sample_vido").contains("\"group\":\"" + group + "\""));
        // An empty or unknown placement name gives null.
        assertNull(UPAdsSdk.getAbtConfig(""));
        assertNull(UPAdsSdk.getAbtConfig("nowhere"));
        assertTrue("not asked before init", Ads.abRequests.stream().noneMatch(params -> "player-9".equals(params.get("gameAccountId"))));

        // Writing the key that AdConfigManager fills from abtest_disable turns A/B configs off at
        // once.
        SpHelper.putBoolean(context, UPAdsSdk.KEY_ADS_ABTEST_DISENALBE, true);
        assertNull("switched off by the cloud", UPAdsSdk.getAbtConfig("sample_inter"));
    }

    /**
     * Asks for the privacy status, expects the notice activity to be started, runs that activity,
     * and presses the given dialog button. The callback records the answer in heard.
     */
    private void answerPrivacyDialog(int button, List<String> heard) {
        UPAdsSdk.notifyAccessPrivacyInfoStatus(context, new UPAdsSdk.UPAccessPrivacyInfoStatusCallBack() {
            @Override
            public void onAccessPrivacyInfoAccepted() {
                heard.add("accepted");
            }

            @Override
            public void onAccessPrivacyInfoDefined() {
                heard.add("declined");
            }
        });
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UPAccessPrivacyInfoNotifyActivity.class.getName(), started.getComponent().getClassName());
        // setup takes the activity through create, start and resume, which shows the dialog that
        // the next line finds.
        Robolectric.buildActivity(UPAccessPrivacyInfoNotifyActivity.class, started).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idles the main looper so that the click's callback and any work it posted complete.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void privacyIsAskedOnceAndTheAnswerKept() {
        startForeign();
        List<String> heard = new ArrayList<>();
        assertEquals(UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusUnkown, UPAdsSdk.getAccessPrivacyInfoStatus(context));

        answerPrivacyDialog(DialogInterface.BUTTON_POSITIVE, heard);
        assertEquals(List.of("accepted"), heard);
        assertEquals(UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusAccepted, UPAdsSdk.getAccessPrivacyInfoStatus(context));
        // Once the answer is known, asking again answers the callback at once without starting the
        // activity.
        UPAdsSdk.notifyAccessPrivacyInfoStatus(context, new UPAdsSdk.UPAccessPrivacyInfoStatusCallBack() {
            @Override
            public void onAccessPrivacyInfoAccepted() {
                heard.add("known: accepted");
            }

            @Override
            public void onAccessPrivacyInfoDefined() {
            }
        });
        assertEquals(List.of("accepted", "known: accepted"), heard);
        assertNull("no dialog once known", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Writing 0 to key_gdpr_status makes the status unknown again, so the next request shows
        // the dialog.
        SpHelper.putInt(context, "key_gdpr_status", 0);
        answerPrivacyDialog(DialogInterface.BUTTON_NEGATIVE, heard);
        assertEquals("declined", heard.get(2));
        assertEquals(UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusDefined, UPAdsSdk.getAccessPrivacyInfoStatus(context));
        // After a decline, the advertising id is left out of the tracking config.
        assertNull("no device ids once declined", TrackingHelper.CONFIG_MAP.get("__gaid"));
    }

    /** A new install on a device: the app's data is gone, and with it the SDK's state. */
    private void freshInstall(String androidId) {
        // Clears the SDK's preferences and the advertising id's preferences file. Settings.Secure
        // then gives the device the chosen Android id.
        for (String prefs : new String[]{"up_ads_sdk", "com.google.android.gms.ads.identifier"}) {
            context.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().clear().commit();
        }
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        Sdk.freshUpAds();
    }

    /** Waits for one more request to that path, then lets the SDK handle the answer. */
    private static void awaitAnswered(String suffix, long before) {
        Sdk.await("a request to " + suffix, () -> requests(suffix) > before);
        // After the request appears, a fixed second passes so that its answer is handled before
        // the test checks state.
        long end = System.currentTimeMillis() + 1000;
        Sdk.await("its answer handled", () -> System.currentTimeMillis() > end);
    }

    @Test
    public void euUsersAreToldAndTheirConsentIsKeptPerDevice() {
        freshInstall("device-a");
        // DE is answered as an EU country, so the callback hears true.
        Ads.countryOverride = "DE";
        List<Boolean> answers = new ArrayList<>();
        UPAdsSdk.isEuropeanUnionUser(context, answers::add);
        Sdk.await("the EU check", () -> !answers.isEmpty());
        assertEquals(List.of(true), answers);

        UPAdsSdk.updateAccessPrivacyInfoStatus(context, UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusAccepted);
        // Accepting files the consent, which the server stores as 1 under the Android id.
        Sdk.await("the consent on the server", () -> "1".equals(Ads.gdprStatus.get("device-a")));

        // Same Android id on a new install: the accepted status comes back from the server.
        freshInstall("device-a");
        UPAdsSdk.initAccessPrivacyInfoStatus(context);
        Sdk.await("the consent from the server", () -> UPAdsSdk.getAccessPrivacyInfoStatus(context)
                == UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusAccepted);

        // A different device has no record, so the status stays unknown after the server answers.
        freshInstall("device-b");
        long asked = requests("/gdpr_user/");
        UPAdsSdk.initAccessPrivacyInfoStatus(context);
        awaitAnswered("/gdpr_user/", asked);
        assertEquals(UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusUnkown, UPAdsSdk.getAccessPrivacyInfoStatus(context));

        // The advertising id is present while the status is still unknown.
        String gaid = TrackingHelper.CONFIG_MAP.get("__gaid");
        assertNotNull(gaid);
        long filed = requests("/gdpr_auth/");
        // Declining files a request that names neither the Android id nor the advertising id, so
        // the server keeps nothing for either.
        UPAdsSdk.updateAccessPrivacyInfoStatus(context, UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusDefined);
        awaitAnswered("/gdpr_auth/", filed);
        assertNull("declined: the request names no device", TrackingHelper.EXTRA_CONFIG_MAP.get("__android_id"));
        assertFalse(Ads.gdprStatus.containsKey("device-b") || Ads.gdprStatus.containsKey(gaid));
    }

    @Test
    public void idsLifecycleAndManualLoad() {
        startForeign();
        // The customer id is passed on to the analysis controller.
        UPAdsSdk.setCustomerId("cust-1");
        Sdk.await("the open id", () -> UPAdsSdk.getOpenId(context) != null && !UPAdsSdk.getOpenId(context).isEmpty());
        assertEquals("cust-1", com.up.ads.analysis.controller.AnalysisController.getInstance().getCustomerId());
        UPAdsSdk.setManifestPackageName("com.game.example");
        assertEquals("com.game.example", UPAdsSdk.getManifestPackageName());
        assertNotNull(UPAdsSdk.getContext());

        Sdk.await("the first check-in", () -> Sdk.row("_CI") != null);
        // Pauses on the main thread, then sets the last check-in to 7 hours ago (7 × 3600 × 1000 =
        // 25,200,000 ms), so resume checks in a second time.
        com.up.ads.tool.Helper.runOnMainThread(UPAdsSdk::onApplicationPause);
        context.getSharedPreferences("up_ads_analysis", Context.MODE_PRIVATE).edit()
                .putLong("sp_key_last_checkin_time", System.currentTimeMillis() - 7 * 3600 * 1000L).commit();
        // Set in memory as well as in preferences, so whichever source resume reads sees the old
        // time.
        com.up.ads.analysis.controller.AnalysisController.getInstance().getConfig().lastCheckinTime = System.currentTimeMillis() - 7 * 3600 * 1000L;
        UPAdsSdk.onApplicationResume();
        Sdk.await("the check-in on resume", () -> Sdk.rows("_CI").size() == 2);

        // Makes the ad network reachable so that the manual load can fill a placement.
        Vungle.reachable = true;
        UPAdsSdk.loadAvidlyAdsByManual();
        Sdk.await("ads loaded by hand", () -> Vungle.canPlayAd("SAMPLE_VIDEO") || Vungle.canPlayAd("SAMPLE_INTER")
                || Vungle.canPlayAd("DEMO_DOMESTIC"));
    }

    @Test
    public void theConfigLoadsUnderATurkishLocale() {
        java.util.Locale locale = java.util.Locale.getDefault();
        // Under the Turkish default locale, default upper-casing maps i to a dotted capital. The
        // config must still load, which rests on the Locale.US call in AdConfigManager.apply, and
        // finally restores the default for later tests.
        java.util.Locale.setDefault(new java.util.Locale("tr", "TR"));
        try {
            startForeign();
        } finally {
            java.util.Locale.setDefault(locale);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void requestsThatCannotBeMadeOrReadStillAnswer() throws Exception {
        // Copy-on-write, because the two answers may arrive on other threads while the test reads
        // the list.
        List<String> heard = new java.util.concurrent.CopyOnWriteArrayList<>();
        HttpCallback<String> callback = new HttpCallback<String>() {
            public void onSuccess(String data) { heard.add("success"); }
            public void onFailed(Exception e) { heard.add("failed"); }
        };
        // No user id yet.
        RemoteRequest.callAuctionSdk(context, "r1", "interstitial", "vungle", callback);
        // With no user id yet, both auction calls must still reach the callback, each one through
        // onFailed.
        RemoteRequest.callAuction(context, new ArrayList<>(List.of("r1", "r2")), callback);
        Sdk.await("both auction callers", () -> heard.size() == 2);
        assertEquals(List.of("failed", "failed"), heard);

        // The server's private routes map is taken by reflection so that the /is_eu handler can be
        // swapped.
        java.lang.reflect.Field field = StandInServer.class.getDeclaredField("routes");
        field.setAccessible(true);
        Map<String, StandInServer.Handler> routes = (Map<String, StandInServer.Handler>) field.get(StandInServer.start());
        StandInServer.Handler isEu = routes.get("/is_eu");
        // A 200 answer carrying an HTML page instead of the expected body must still answer the EU
        // check, with false.
        routes.put("/is_eu", request -> StandInServer.Response.text(200, "<html>Sign in to the network</html>"));
        try {
            List<Boolean> answers = new ArrayList<>();
            UPAdsSdk.isEuropeanUnionUser(context, answers::add);
            Sdk.await("the EU check", () -> !answers.isEmpty());
            assertEquals(List.of(false), answers);
        } finally {
            // The original handler is put back in finally so that later tests get the normal
            // route.
            routes.put("/is_eu", isEu);
        }
    }
}
