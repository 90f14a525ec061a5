// Stand-in for the vendor's tracking servers: user register (one user id per device and product, one open id
// per device), the event-key config (data/tracking_sdk_conf.json) and the log server, which decodes and keeps
// each uploaded event row and each install report. Part of the stand-in server (StandInServer).
package standin;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Tracking {

    /** Event rows the log server received, oldest first: net, type, date, event, message, extra, msgKey, pid, userId. */
    public static final List<Map<String, String>> rows = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** Install reports (log requests of type 2), with their parameters. */
    public static final List<Map<String, String>> installs = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** When above zero, that many log uploads are answered with a failure. */
    public static volatile int failUploads;

    private static final Map<String, String> users = new HashMap<>();
    private static final Map<String, String> openIds = new HashMap<>();

    static void routes(StandInServer server) {
        server.route("/userRegister", Tracking::register);
        server.route("/tracking_sdk_conf.lua", request ->
                StandInServer.Response.json(200, StandInServer.readData("tracking_sdk_conf.json")));
        server.route("/log", Tracking::log);
    }

    private static StandInServer.Response register(StandInServer.Request request) {
        String device = request.param("dk");
        String product = request.param("pid");
        if (device == null || device.isEmpty() || product == null || product.isEmpty()) {
            return StandInServer.Response.json(400, "{\"error\":\"dk and pid are required\"}");
        }
        synchronized (users) {
            boolean isNew = !users.containsKey(device + "/" + product);
            String userId = users.computeIfAbsent(device + "/" + product, k -> String.valueOf(100001 + users.size()));
            String openId = openIds.computeIfAbsent(device, k -> "op" + Integer.toHexString(device.hashCode()));
            return StandInServer.Response.json(200, "{\"userId\":\"" + userId + "\",\"openId\":\"" + openId
                    + "\",\"createTime\":\"" + System.currentTimeMillis() + "\",\"isNew\":" + (isNew ? 1 : 0) + "}");
        }
    }

    private static StandInServer.Response log(StandInServer.Request request) throws Exception {
        Map<String, String> params = request.params();
        if (params.get("userId") == null || params.get("userId").isEmpty()) {
            return StandInServer.Response.json(400, "{\"content\":\"userId is required\"}");
        }
        if ("2".equals(params.get("type"))) {
            installs.add(new LinkedHashMap<>(params));
            return StandInServer.Response.json(200, "{\"content\":\"ok\"}");
        }
        if (failUploads > 0) {
            failUploads--;
            return StandInServer.Response.json(200, "{\"content\":\"busy\"}");
        }
        String[] names = {"net", "type", "date", "event", "message", "extra", "msgKey"};
        for (String record : request.bodyText().split(";")) {
            if (record.trim().isEmpty()) continue;
            String[] fields = record.split("\u0001", -1);
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < names.length && i < fields.length; i++) {
                row.put(names[i], i == 4 || i == 5 ? URLDecoder.decode(fields[i], StandardCharsets.UTF_8) : fields[i]);
            }
            row.put("pid", params.get("pid"));
            row.put("userId", params.get("userId"));
            rows.add(row);
        }
        return StandInServer.Response.json(200, "{\"content\":\"ok\"}");
    }
}
