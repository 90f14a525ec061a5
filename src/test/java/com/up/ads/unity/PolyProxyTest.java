/*
 * Exercises PolyProxy, the entry point Unity calls, and reads what it sends back through
 * UnityPlayer.sentMessages. startFromUnity sets the current activity, inits with the receiver name
 * "AdsReceiver" and, when there is an activity, waits for the online config. `events` parses each
 * message into an "event placement" line so tests can compare ordered lists. The tests expect
 * Sdk.freshUpAds to leave no earlier messages behind.
 */
package com.up.ads.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;
import com.up.ads.UPAdsSdk;
import com.up.ads.manager.config.AdConfigManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import testsupport.Sdk;

@RunWith(RobolectricTestRunner.class)
public class PolyProxyTest {

    @Before
    public void setUp() {
        Sdk.freshUpAds();
    }

    private void startFromUnity(Activity activity) {
        // Set before initSDK; with null here the later load is expected to fail with "activity is
        // null".
        UnityPlayer.currentActivity = activity;
        PolyProxy.initSDK("AdsReceiver");
        // No config wait without an activity, since that test expects the load to fail at once.
        if (activity != null) {
            Sdk.await("the online config", () -> AdConfigManager.getInstance().getConfig("INTERSTITIAL_sample_inter") != null);
        }
    }

    /** The events Unity received, as "event placement". */
    private static List<String> events() {
        List<String> events = new ArrayList<>();
        // Holds the list's own monitor while reading, so the list is not walked while another
        // synchronized writer changes it.
        synchronized (UnityPlayer.sentMessages) {
            for (String line : UnityPlayer.sentMessages) {
                // Every message must be a call to AdsReceiver.OnAdEvent; anything else fails the
                // test with the raw line.
                assertTrue(line, line.startsWith("AdsReceiver.OnAdEvent("));
                JSONObject json;
                try {
                    // Takes the text between the first '(' and the last character, so
                    // "AdsReceiver.OnAdEvent({...})" yields "{...}"; this assumes the line ends
                    // with ')'.
                    json = new JSONObject(line.substring(line.indexOf('(') + 1, line.length() - 1));
                } catch (org.json.JSONException e) {
                    throw new AssertionError(line, e);
                }
                String message = json.optString("message");
                // The message is appended in parentheses only when it contains "empty" or "null",
                // so failure reasons appear and success messages do not, e.g.
                // "interstitial_didloadfail sample_inter (activity is null)".
                events.add(json.optString("event") + " " + json.optString("placement")
                        + (message.contains("empty") || message.contains("null") ? " (" + message + ")" : ""));
            }
        }
        return events;
    }

    private static boolean heard(String event) {
        // Prefix match on the whole line, so passing only an event name matches it for any
        // placement.
        for (String line : events()) if (line.startsWith(event)) return true;
        return false;
    }

    @Test
    public void unityLoadsAndShowsAnInterstitialAndARewardVideo() throws Exception {
        startFromUnity(Robolectric.buildActivity(Activity.class).setup().get());
        assertTrue(PolyProxy.isUnityGame());
        PolyProxy.loadInterstitial("sample_inter");
        Sdk.await("the interstitial loaded", () -> heard("interstitial_didloadsuccess"));
        PolyProxy.showInterstitial("sample_inter");
        Sdk.await("the interstitial closed", () -> heard("interstitial_didclose"));
        PolyProxy.reportInterstitialDidClose("sample_inter", "closed in game");

        PolyProxy.loadReward();
        Sdk.await("the reward video loaded", () -> heard("reward_didloadsuccess"));
        assertTrue(PolyProxy.isRewardReady());
        PolyProxy.showReward("sample_vido");
        Sdk.await("the reward given", () -> heard("reward_didclose"));
        PolyProxy.reportRewardGiven("gold +10");

        List<String> events = events();
        // Only the first three and last three events are compared; anything sent in between, such
        // as the reward's load event, is not checked.
        assertEquals(List.of("interstitial_didloadsuccess sample_inter", "interstitial_didshow sample_inter",
                "interstitial_didclose sample_inter"), events.subList(0, 3));
        assertEquals(List.of("reward_didopen sample_vido", "reward_didgiven sample_vido", "reward_didclose sample_vido"),
                events.subList(events.size() - 3, events.size()));

        // The interstitial's wrapper went with its close: the next load makes a new one.
        Map<?, ?> wrappers = (Map<?, ?>) field(InterstitialManager.getInstance(), "wrappers");
        assertTrue(wrappers.isEmpty());
    }

    @Test
    public void anInterstitialAskedForRightAfterStartLoadsOnceTheConfigIsIn() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        PolyProxy.initSDK("AdsReceiver");
        // The load is asked for before any config wait; the test expects it to be held and to
        // finish once the config arrives.
        PolyProxy.loadInterstitial("limited_inter");
        Sdk.await("the interstitial loaded", () -> heard("interstitial_didloadsuccess"));
        assertTrue(PolyProxy.isInterstitialReady("limited_inter"));
        PolyProxy.showInterstitial("limited_inter");
        Sdk.await("the interstitial closed", () -> heard("interstitial_didclose"));
        // The whole list is compared, so any extra message fails the test.
        assertEquals(List.of("interstitial_didloadsuccess limited_inter", "interstitial_didshow limited_inter",
                "interstitial_didclose limited_inter"), events());
    }

    private static Object field(Object target, String name) throws Exception {
        // getClass() uses the runtime class, so only fields declared on that exact class are
        // found.
        java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    @Test
    public void anEmptyPlacementOrNoActivityFailsTheLoad() throws Exception {
        startFromUnity(null);
        PolyProxy.loadInterstitial("sample_inter");
        // There is no await here, so the failure message must already be sent when
        // loadInterstitial returns.
        assertEquals(List.of("interstitial_didloadfail sample_inter (activity is null)"), events());
        // The reset between the two halves keeps the first failure out of the second list.
        Sdk.freshUpAds();
        startFromUnity(Robolectric.buildActivity(Activity.class).setup().get());
        PolyProxy.loadInterstitial("");
        // Two spaces: the empty placement sits between the event name and the space before the
        // reason.
        assertEquals(List.of("interstitial_didloadfail  (the cpPlaceId is empty)"), events());
    }
}
