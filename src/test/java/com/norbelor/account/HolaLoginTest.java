/*
 * Robolectric tests of HolaLogin's login kinds. Each kind should reach the account server, where
 * it is recorded in Accounts.logins, and leave a GIB event whose message names the method and
 * carries a success flag. setUp starts the SDK and waits for the user id, so every login here runs
 * with one available. The second test uses Accounts.errorPages to show how many error answers a
 * login survives.
 */
package com.norbelor.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.norbelor.sdk.HolaAnalysis;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.stream.Collectors;

import standin.Accounts;
import testsupport.Sdk;

@RunWith(RobolectricTestRunner.class)
public class HolaLoginTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Sdk.freshHola();
        HolaAnalysis.init(context, "p100", "ch7");
        Sdk.await("the user id", () -> HolaAnalysis.getUserId() != null);
    }

    /**
     * Renders each login as name:account:token and sorts the results, giving an order that does
     * not depend on which request finished first.
     */
    private static String logins() {
        return Accounts.logins.stream().map(l -> l.get("thirdPartyName") + ":" + l.get("gameAccountId") + ":"
                + l.get("thirdPartyToken")).sorted().collect(Collectors.joining(", "));
    }

    @Test
    public void eachLoginKindIsReportedAndRecorded() {
        HolaLogin.guestLogin("g-1");
        HolaLogin.facebookLogin("f-1", "fb-open", "fb-token");
        HolaLogin.twitterLogin(context, "t-1", 42L, "tw_user", "tw-token");
        HolaLogin.portalLogin("p-1", "portal-9");

        Sdk.await("four logins and their events", () -> Sdk.rows("GIB").size() == 4);
        // One token is a JSON object, so only its opening brace is matched here and its user name
        // is checked on the next line. The guest token is empty.
        assertTrue(logins(), logins().startsWith("facebook:f-1:fb-token, guest:g-1:, portal:p-1:portal-9, twitter:t-1:{"));
        assertTrue(logins().contains("\"twitterUserName\":\"tw_user\""));
        Map<String, String> guest = Accounts.logins.stream().filter(l -> "guest".equals(l.get("thirdPartyName"))).findFirst().get();
        // A guest login sends the SDK's user id as staToken, along with platform android.
        assertEquals(HolaAnalysis.getUserId(), guest.get("staToken"));
        assertEquals("android", guest.get("platform"));
        for (Map<String, String> event : Sdk.rows("GIB")) {
            // S:1 marks success, so every one of the four events must carry it.
            assertTrue(event.get("message"), event.get("message").contains("S:1"));
        }
    }

    @Test
    public void anErrorPageIsRetriedWhileUnderFiveTries() {
        // Four error pages and then a normal answer: with fewer than five tries used, the login
        // still succeeds and is recorded once.
        Accounts.errorPages = 4;
        HolaLogin.guestLogin("g-2");
        Sdk.await("the login event", () -> Sdk.row("GIB") != null);
        assertEquals(1, Accounts.logins.size());
        assertTrue(Sdk.row("GIB").get("message").contains("M:guest"));
        assertTrue(Sdk.row("GIB").get("message").contains("S:1"));

        // Clears the earlier rows so that Sdk.row finds the portal event instead of the guest one.
        standin.Tracking.rows.clear();
        Accounts.errorPages = 5;
        HolaLogin.portalLogin("p-2", "portal-2");
        Sdk.await("the failed login event", () -> Sdk.row("GIB") != null);
        // Five error pages use up every try: the counter drops to 0, no second login is recorded,
        // and the event reports S:0.
        assertEquals(0, Accounts.errorPages);
        assertEquals(1, Accounts.logins.size());
        assertTrue(Sdk.row("GIB").get("message").contains("M:portal"));
        assertTrue(Sdk.row("GIB").get("message").contains("S:0"));
    }
}
