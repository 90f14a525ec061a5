// Stand-in for the vendor's payment and account servers. pay/ggdirectpay keeps each payment record and answers
// as a billing verifier that has not been paid (only a test's own call to setPaid may change that);
// v1.0/account/log checks the login fields and keeps each login. Part of the stand-in server (StandInServer).
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Accounts {

    private static final String[] LOGIN_FIELDS = {"packageName", "gameAccountId", "thirdPartyName", "platform", "staToken"};
    private static final String[] PAYMENT_FIELDS = {"product_id", "device_id", "original", "signature"};

    /** Payment records received, with their parameters. */
    public static final List<Map<String, String>> payments = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** Logins received and accepted, with their parameters. */
    public static final List<Map<String, String>> logins = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** When above zero, that many login requests are answered with an HTML error page. */
    public static volatile int errorPages;

    private static volatile boolean paid;

    /** For tests only: whether the verifier finds the purchases paid. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    static void routes(StandInServer server) {
        server.route("/pay/ggdirectpay", Accounts::payment);
        server.route("/v1.0/account/log", Accounts::login);
    }

    private static String missing(Map<String, String> params, String[] fields) {
        for (String field : fields) {
            if (params.get(field) == null || params.get(field).isEmpty()) return field;
        }
        return null;
    }

    private static StandInServer.Response payment(StandInServer.Request request) {
        Map<String, String> params = request.params();
        String missing = missing(params, PAYMENT_FIELDS);
        if (missing != null) {
            return StandInServer.Response.json(400, "{\"code\":400,\"message\":\"missing " + missing + "\"}");
        }
        payments.add(new LinkedHashMap<>(params));
        return StandInServer.Response.json(200, paid
                ? "{\"code\":200,\"status\":\"paid\"}"
                : "{\"code\":402,\"status\":\"unpaid\",\"message\":\"the purchase is not paid\"}");
    }

    private static StandInServer.Response login(StandInServer.Request request) {
        if (errorPages > 0) {
            errorPages--;
            return StandInServer.Response.bytes(502, "text/html", "<html><body>502 Bad Gateway</body></html>".getBytes());
        }
        Map<String, String> params = request.params();
        String missing = missing(params, LOGIN_FIELDS);
        if (missing != null) {
            return StandInServer.Response.json(200, "{\"code\":400,\"message\":\"missing " + missing + "\"}");
        }
        logins.add(new LinkedHashMap<>(params));
        return StandInServer.Response.json(200, "{\"code\":200,\"message\":\"success\"}");
    }
}
