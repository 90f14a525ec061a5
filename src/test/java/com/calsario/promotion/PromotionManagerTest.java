/*
 * Robolectric tests of the promotion package flow, driven through HolaAnalysis.init. They cover
 * the install report and its fields, sending it only once across restarts, and switching from a
 * promotion package to a store package. Sdk.freshHola resets SDK state between starts, and the
 * stored preferences survive it, so the second start sees the sent flag.
 */
package com.calsario.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.norbelor.sdk.HolaAnalysis;
import com.zaltavik.analysis.device.prefs.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.Map;

import standin.Tracking;
import testsupport.Sdk;

@RunWith(RobolectricTestRunner.class)
public class PromotionManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Sdk.freshHola();
    }

    @Test
    public void aPromotionPackageReportsItsInstallOnce() throws Exception {
        HolaAnalysis.init(context, "p100", "ch7");
        // The install is reported off the test thread, so the test polls until exactly one report
        // arrives.
        Sdk.await("the install report", () -> Tracking.installs.size() == 1);

        Map<String, String> install = Tracking.installs.get(0);
        assertEquals("hola_promo_01", PromotionManager.getPromotionId());
        assertEquals("google", PromotionManager.getPromotionChannel());
        assertEquals("hola_promo_01", install.get("promotion_id"));
        assertEquals("google", install.get("subc_id"));
        assertEquals(HolaAnalysis.getUserId(), install.get("userId"));
        assertFalse(PromotionManager.getAdvertisingId().isEmpty());
        assertEquals(PromotionManager.getAdvertisingId(), install.get("advertising_id"));

        // Value 1 written through the static setter must read back unchanged through the getter
        // that takes a context.
        PromotionManager.setOptOutEnabled(1);
        assertEquals(1, PromotionManager.getOptOutEnabled(context));

        // The next start of the app does not report the install again.
        Sdk.await("the install kept as sent", () -> "1".equals(PreferenceUtil.getString("is_send_install")));
        // The reset comes only after the sent flag is stored, because the next start learns that
        // the install went out from that flag.
        Sdk.freshHola();
        HolaAnalysis.init(context, "p100", "ch7");
        Sdk.await("the user id", () -> HolaAnalysis.getUserId() != null);
        // sendInstall is called explicitly to show that even a direct request is skipped once the
        // flag is set. The 1500 ms sleep gives any unwanted report time to show up.
        PromotionManager.sendInstall();
        Thread.sleep(1500);
        assertEquals(0, Tracking.installs.size());
    }

    @Test
    public void aPromotionPackageUpdatedToAStorePackageLogsD1() throws Exception {
        HolaAnalysis.init(context, "p100", "ch7");
        Sdk.await("the install report", () -> Tracking.installs.size() == 1);
        assertNull(Sdk.row("D1"));

        // updatePromotionPackage is private, so it is reached through reflection. Passing false
        // leaves the app no longer a promotion package, as isApkPromotion confirms below.
        Method update = PromotionManager.class.getDeclaredMethod("updatePromotionPackage", boolean.class);
        update.setAccessible(true);
        update.invoke(null, false);

        Sdk.await("the D1 event", () -> Sdk.row("D1") != null);
        // The D1 message is the old promotion id followed by an underscore, with nothing after it.
        assertEquals("hola_promo_01_", Sdk.row("D1").get("message"));
        assertFalse(PromotionManager.isApkPromotion());
    }
}
