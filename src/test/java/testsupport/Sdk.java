/*
 * Puts the test server's records and the SDKs' static fields back to the state of a newly started
 * process, so tests do not see each other's singletons, caches or flags. The resets are layered:
 * freshUpAds runs freshAds, which runs freshHola, so a test calls only the widest one it needs.
 * Fields are reached by declared name through get, set and clear, and a renamed field makes them
 * throw IllegalStateException. await polls a condition while moving Robolectric's main looper on,
 * and rows and row read what the log server collected.
 */
package testsupport;

import static org.junit.Assert.fail;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.StandInServer;
import standin.Tracking;

/** Starts the stand-in server and gives each test the SDKs' singletons new, as a freshly started app has them. */
public final class Sdk {

    /**
     * Empties the tracking, payment and login records, zeroes their failure counters, and nulls
     * the cached fields of the payment, login, analysis and promotion classes.
     */
    public static void freshHola() {
        StandInServer.start();
        Tracking.rows.clear();
        Tracking.installs.clear();
        Tracking.failUploads = 0;
        standin.Accounts.payments.clear();
        standin.Accounts.logins.clear();
        standin.Accounts.errorPages = 0;
        clear(com.norbelor.payment.PaymentManager.class, "instance");
        clear(com.norbelor.login.LoginManager.class, "instance");
        clear(com.zaltavik.analysis.controller.AnalysisController.class, "instance");
        clear(com.zaltavik.analysis.network.NetworkMonitor.class, "instance");
        clear(com.zaltavik.analysis.device.prefs.PreferenceUtil.class, "prefs");
        // Each of the four PromotionManager statics is nulled one by one through clear.
        for (String field : new String[]{"promotionId", "promotionChannel", "advertisingId", "installTask"}) {
            clear(com.calsario.promotion.PromotionManager.class, field);
        }
        com.zaltavik.analysis.sdk.api.ALYAnalysisApi.clearExtra();
    }

    /** The ads SDK's analytics copy as a freshly started app has it. */
    public static void freshAds() {
        freshHola();
        Class<?> controller = com.up.ads.analysis.controller.AnalysisController.class;
        // Unlike instance and appContext, the config, database manager and event queue below are
        // given new objects instead of null.
        clear(controller, "instance");
        clear(controller, "appContext");
        set(controller, "config", new com.up.ads.analysis.controller.AnalysisConfig());
        set(controller, "dbManager", new com.up.ads.analysis.db.manager.SqliteDbManager());
        set(controller, "eventQueue", new com.up.ads.analysis.session.db.EventDbQueue());
        clear(com.up.ads.analysis.util.store.KeyValueStore.class, "prefs");
    }

    /** The ads SDK as a freshly started app has it, its analytics copy included. */
    public static void freshUpAds() {
        freshAds();
        Class<?> sdk = com.up.ads.UPAdsSdk.class;
        // Primitive statics such as sInitTimestamp cannot go through clear, because setting null
        // on a primitive field fails, so they get boxed values through set.
        for (String field : new String[]{"sContext", "mActivity", "mReceiver"}) clear(sdk, field);
        set(sdk, "sInitTimestamp", 0L);
        com.up.ads.UPAdsSdk.setDebuggable(false);
        set(com.up.ads.manager.config.AdConfigManager.class, "instance", newInstance(com.up.ads.manager.config.AdConfigManager.class));
        com.up.ads.manager.config.AdConfigManager.useLocalDefault = true;
        // One AdapterManager is shared by AdapterManager.instance and
        // ParallelRequestStrategy.adapterManager, so both see the same adapters.
        com.up.ads.manager.loader.AdapterManager adapters = newInstance(com.up.ads.manager.loader.AdapterManager.class);
        set(com.up.ads.manager.loader.AdapterManager.class, "instance", adapters);
        set(com.up.ads.manager.strategy.ParallelRequestStrategy.class, "adapterManager", adapters);
        set(com.up.ads.manager.strategy.ParallelRequestStrategy.class, "loadingCount", 0);
        ((java.util.Map<?, ?>) get(com.up.ads.manager.strategy.RequestStrategyFactory.class, "strategies")).clear();
        ((java.util.Map<?, ?>) get(com.up.ads.remote.AbTestManager.class, "managers")).clear();
        clear(com.up.ads.UPRewardVideoAd.class, "instance");
        clear(com.up.ads.unity.InterstitialManager.class, "instance");
        clear(com.up.ads.unity.RewardVideoManager.class, "instance");
        set(com.up.ads.unity.PolyProxy.class, "unityGame", false);
        // Nulls the current activity and drops the recorded Unity messages, so a test sees only
        // what it sent itself.
        com.unity3d.player.UnityPlayer.currentActivity = null;
        com.unity3d.player.UnityPlayer.sentMessages.clear();
        clear(com.up.ads.adapter.exit.inner.InnerSingleExitAdapter.class, "instance");
        clear(com.up.ads.adapter.exit.inner.InnerListExitAdapter.class, "instance");
        set(com.up.ads.adapter.rewardvideo.vungle.VungleRewardVideoAdapter.class, "initStarted", false);
        set(com.vungle.warren.Vungle.class, "initialized", false);
        ((java.util.Set<?>) get(com.vungle.warren.Vungle.class, "cached")).clear();
        // Vungle's flags and the ad server's country and geo overrides return to their normal
        // values, and the recorded requests are emptied.
        com.vungle.warren.Vungle.reachable = true;
        com.vungle.warren.Vungle.nextPlayFails = false;
        com.up.ads.tool.TrackingHelper.CONFIG_MAP.clear();
        com.up.ads.tool.TrackingHelper.EXTRA_CONFIG_MAP.clear();
        standin.Ads.countryOverride = null;
        standin.Ads.geoDown = false;
        standin.Ads.onlineConfigRequests.clear();
        standin.Ads.abRequests.clear();
    }

    /**
     * Uses the no-argument constructor even when it is private; a class without one gives an
     * IllegalStateException wrapping the cause.
     */
    private static <T> T newInstance(Class<T> type) {
        try {
            java.lang.reflect.Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Waits up to 20 s for the condition. Robolectric's clock stands still unless a test moves it, so the wait moves
     * it on with real time: delayed work on the SDKs' own threads then runs as on a device.
     */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        // The condition is tested before anything moves, so one that already holds returns at
        // once.
        while (!condition.getAsBoolean()) {
            // The deadline is checked only after a failed test, so a slow final check can overrun
            // the 20 s before fail raises the AssertionError.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Each round moves the looper clock 20 ms and then sleeps 20 real ms, about a thousand
            // rounds at most.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as an unchecked exception.
                throw new RuntimeException(e);
            }
        }
    }

    /** All event rows the log server received for that event. */
    public static java.util.List<java.util.Map<String, String>> rows(String event) {
        java.util.List<java.util.Map<String, String>> found = new java.util.ArrayList<>();
        // The shared list's lock is held only while copying the matching rows. The returned list
        // then stays fixed, though the row maps are the same objects.
        synchronized (Tracking.rows) {
            for (java.util.Map<String, String> row : Tracking.rows) {
                // A null event argument throws here; rows without an "event" key never match.
                if (event.equals(row.get("event"))) found.add(row);
            }
        }
        return found;
    }

    /** The first event row the log server received for that event, or null. */
    public static java.util.Map<String, String> row(String event) {
        java.util.List<java.util.Map<String, String>> found = rows(event);
        // First in the order the rows were added.
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Reads a static field declared in that class itself, not in a superclass.
     */
    public static Object get(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Works only for reference fields; for primitives use set with a value.
     */
    public static void clear(Class<?> type, String name) {
        set(type, name, null);
    }

    public static void set(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
