/*
 * Robolectric tests that HolaPay's payment calls reach the payment server, recorded in
 * Accounts.payments. Each payment carries the player, the receipt, the signature, device and
 * product fields, and the promotion id, with and without a server name. The second test shows that
 * a payment made before the user id exists is held and sent once the id is known, carrying that
 * id.
 */
package com.norbelor.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.norbelor.sdk.HolaAnalysis;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import standin.Accounts;
import testsupport.Sdk;

@RunWith(RobolectricTestRunner.class)
public class HolaPayTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Sdk.freshHola();
    }

    @Test
    public void paymentsReachThePaymentServer() throws Exception {
        HolaAnalysis.init(context, "p100", "ch7");
        Sdk.await("the user id", () -> HolaAnalysis.getUserId() != null);

        HolaPay.logPayment("player-1", "{\"orderId\":\"GPA.1\"}", "sig-1");
        HolaPay.logPaymentWithServer("player-2", "eu-3", "{\"orderId\":\"GPA.2\"}", "sig-2");
        // Both payments are sent in the background, so the test waits for the count and then finds
        // each one by signature, since their arrival order is not fixed.
        Sdk.await("both payments", () -> Accounts.payments.size() == 2);

        Map<String, String> plain = Accounts.payments.stream().filter(p -> "sig-1".equals(p.get("signature"))).findFirst().get();
        Map<String, String> withServer = Accounts.payments.stream().filter(p -> "sig-2".equals(p.get("signature"))).findFirst().get();
        assertEquals("player-1", plain.get("cp_player_id"));
        assertEquals("{\"orderId\":\"GPA.1\"}", plain.get("original"));
        assertEquals(HolaAnalysis.getUserId(), plain.get("device_id"));
        assertEquals("p100", plain.get("product_id"));
        // device_info is itself a JSON string; its resolution is expected in a width x height
        // form.
        assertTrue(new JSONObject(plain.get("device_info")).getString("resolution").contains("x"));
        // The payment also carries the promotion id that PromotionManagerTest expects for this
        // package.
        assertEquals("hola_promo_01", plain.get("promotion_id"));
        assertEquals("eu-3", withServer.get("server"));
        assertEquals("player-2", withServer.get("cp_player_id"));
    }

    @Test
    public void aPaymentBeforeTheUserIdWaitsForIt() {
        HolaAnalysis.init(context, "p100", "ch7");
        // Logged straight after init without waiting for the user id, through the overload that
        // takes a context.
        HolaPay.logPayment(context, "player-1", "{\"orderId\":\"GPA.3\"}", "sig-3");

        Sdk.await("the payment", () -> Accounts.payments.size() == 1);
        assertEquals(HolaAnalysis.getUserId(), Accounts.payments.get(0).get("device_id"));
    }
}
