/*
 * Exercises HolaAnalysis, HolaPay and HolaLogin under Robolectric, then prints the ids they report
 * and what the server classes recorded. After resetting state, it inits with a product and a
 * channel and sets an extra map. It then logs events through each log form: name only, name with a
 * string, name with a map, and name with a list of maps. It counts one key twice and sets a
 * customer id, then sends two payments and four logins of different kinds. Because the recorders
 * fill in after the calls return, it polls Tracking and Accounts until the expected counts are
 * reached, and only then prints.
 */
package examples;

import android.content.Context;

import com.calsario.promotion.PromotionManager;
import com.norbelor.account.HolaLogin;
import com.norbelor.pay.HolaPay;
import com.norbelor.sdk.HolaAnalysis;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import standin.Accounts;
import standin.StandInServer;
import standin.Tracking;
import testsupport.Sdk;

/**
 * A game using the Hola analytics SDK, against the stand-in server: init, each form of log, count, extras,
 * payments, each login kind, the ids, and what the servers received. Run:
 * mvn -q test -Dtest=HolaExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class HolaExample {

    @Test
    public void run() {
        Sdk.freshHola();
        Context context = RuntimeEnvironment.getApplication();

        HolaAnalysis.init(context, "demo_product", "demo_channel");
        Map<String, String> extra = new HashMap<>();
        // The extra map is set before the first log call, ahead of every event below.
        extra.put("AVID", "av-42");
        HolaAnalysis.setExtra(extra);
        HolaAnalysis.log("game_start");
        HolaAnalysis.log("shop_open", "main menu");
        Map<String, String> purchase = new HashMap<>();
        purchase.put("item", "gold pack");
        purchase.put("price", "0.99");
        HolaAnalysis.log("purchase", purchase);
        Map<String, String> step1 = new HashMap<>();
        step1.put("step", "1");
        Map<String, String> step2 = new HashMap<>();
        step2.put("step", "2");
        // The list form takes several maps for one event name; here there are two, each holding a
        // step key.
        HolaAnalysis.log("tutorial", Arrays.asList(step1, step2));
        // The same count key is sent twice.
        HolaAnalysis.count("tap");
        HolaAnalysis.count("tap");
        HolaAnalysis.setCustomerId("player-7");

        // The receipt is a JSON string passed with its signature; the second form also takes a
        // server id, which the payment printout below shows in its server field.
        HolaPay.logPayment("player-7", "{\"orderId\":\"GPA.1234\",\"productId\":\"gold_pack\"}", "signature-1");
        HolaPay.logPaymentWithServer("player-7", "eu-1", "{\"orderId\":\"GPA.5678\",\"productId\":\"gem_pack\"}", "signature-2");
        // Four login kinds for one player id, matching the await's expectation of exactly four
        // logins.
        HolaLogin.guestLogin("player-7");
        HolaLogin.facebookLogin("player-7", "fb-open-id", "fb-token");
        HolaLogin.twitterLogin("player-7", 4242L, "tw_player", "tw-token");
        HolaLogin.portalLogin("player-7", "portal-77");

        // Waits for at least 11 event rows, at least one install report, exactly two payments (one
        // per payment call above) and exactly four logins.
        Sdk.await("the events, install, payments and logins", () -> Tracking.rows.size() >= 11
                && !Tracking.installs.isEmpty() && Accounts.payments.size() == 2 && Accounts.logins.size() == 4);
        System.out.println("userId      " + HolaAnalysis.getUserId());
        System.out.println("openId      " + HolaAnalysis.getOpenId(context));
        System.out.println("productId   " + HolaAnalysis.getProductId());
        System.out.println("customerId  " + HolaAnalysis.getCustomerId());
        System.out.println("extras      " + HolaAnalysis.getExtraMap());
        System.out.println("promotion   " + PromotionManager.getPromotionId() + " / " + PromotionManager.getPromotionChannel()
                + ", advertising id " + PromotionManager.getAdvertisingId());
        System.out.println("== requests the stand-in server answered");
        // The request log is read from the object that StandInServer.start() returns.
        for (String line : StandInServer.start().log) {
            System.out.println(line);
        }
        System.out.println("== event rows the log server received");
        for (Map<String, String> row : Tracking.rows) {
            System.out.println(row);
        }
        System.out.println("== payments the payment server received (it answers: unpaid)");
        for (Map<String, String> payment : Accounts.payments) {
            // Prints only the player id, server, device id and original fields of each recorded
            // payment.
            System.out.println(payment.get("cp_player_id") + " server=" + payment.get("server") + " device_id="
                    + payment.get("device_id") + " original=" + payment.get("original"));
        }
        System.out.println("== logins the account server received");
        for (Map<String, String> login : Accounts.logins) {
            // Each login row is printed by its third-party name, game account id and both tokens.
            System.out.println(login.get("thirdPartyName") + " " + login.get("gameAccountId") + " token="
                    + login.get("thirdPartyToken") + " staToken=" + login.get("staToken"));
        }
        System.out.println("== install reports");
        for (Map<String, String> install : Tracking.installs) {
            System.out.println(install);
        }
    }
}
