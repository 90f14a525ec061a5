package examples;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;
import com.up.ads.manager.config.AdConfigManager;
import com.up.ads.unity.PolyProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.Sdk;

/**
 * Does Unity's part for the ads SDK's Unity bridge against the stand-in server: hands over the game's activity,
 * starts the SDK through PolyProxy, loads and shows an interstitial and a reward video, reports back as a game
 * script would, and prints the messages Unity received. Run:
 * mvn -q test -Dtest=UnityAdsExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class UnityAdsExample {

    private static boolean received(String event) {
        synchronized (UnityPlayer.sentMessages) {
            return UnityPlayer.sentMessages.stream().anyMatch(line -> line.contains("\"event\":\"" + event + "\""));
        }
    }

    @Test
    public void run() {
        Sdk.freshUpAds();
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        PolyProxy.initSDK("AdsReceiver");
        Sdk.await("the SDK's config", () -> AdConfigManager.getInstance().getConfig("INTERSTITIAL_sample_inter") != null);

        PolyProxy.loadInterstitial("sample_inter");
        Sdk.await("the interstitial", () -> received("interstitial_didloadsuccess"));
        System.out.println("isInterstitialReady(sample_inter): " + PolyProxy.isInterstitialReady("sample_inter"));
        PolyProxy.showInterstitial("sample_inter");
        Sdk.await("the interstitial's close", () -> received("interstitial_didclose"));
        PolyProxy.reportInterstitialDidClose("sample_inter", "back to the game");

        PolyProxy.loadReward();
        Sdk.await("the reward video", () -> received("reward_didloadsuccess"));
        System.out.println("isRewardReady(): " + PolyProxy.isRewardReady());
        PolyProxy.showReward("sample_vido");
        Sdk.await("the reward", () -> received("reward_didclose"));
        PolyProxy.reportRewardGiven("+10 gold");

        System.out.println("== messages Unity received");
        for (String message : UnityPlayer.sentMessages) {
            System.out.println(message);
        }
    }
}
