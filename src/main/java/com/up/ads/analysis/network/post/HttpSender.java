/*
 * Posts a batch of event data as UTF-8 plain text to the log endpoint. The query string carries
 * the user, product, versions, network type and type=1. It returns true only when the server
 * answers 200 with a JSON body whose content field is ok. No userId, any other status, a non-JSON
 * body or any exception gives false, so the data counts as unsent.
 */
package com.up.ads.analysis.network.post;

import android.text.TextUtils;

import com.up.ads.BuildConfig;
import com.up.ads.analysis.config.debug.DebugFlags;
import com.up.ads.analysis.controller.AnalysisConfig;
import com.up.ads.analysis.controller.AnalysisController;
import com.zaltavik.analysis.device.DeviceInfo;
import com.zaltavik.analysis.device.Logger;
import com.zaltavik.analysis.upload.UrlConfig;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 把事件数据发送到统计服务器（本 SDK 的 appKey 作为产品 id）
 */
public class HttpSender {

    public static boolean send(String data) {
        AnalysisConfig config = AnalysisController.getInstance().getConfig();
        if (TextUtils.isEmpty(config.userId)) {
            // Nothing can be sent before registration has set a userId.
            return false;
        }
        HttpURLConnection conn = null;
        try {
            String query = "userId=" + URLEncoder.encode(config.userId, "UTF-8")
                    + "&pid=" + URLEncoder.encode(String.valueOf(config.appKey), "UTF-8")
                    + "&vc=" + config.versionCode + "&ver=" + BuildConfig.VERSION_CODE
                    + "&net=" + DeviceInfo.getNetworkType(AnalysisController.getInstance().getContext())
                    + "&type=1";
            String url = UrlConfig.getLogUrl();
            // Joins with & when the configured URL already has a query: for example, .../log?a=1
            // becomes .../log?a=1&userId=...
            conn = (HttpURLConnection) new URL(url + (url.contains("?") ? "&" : "?") + query).openConnection();
            // Waits up to 25 seconds to connect and 12 seconds for each read.
            conn.setConnectTimeout(25000);
            conn.setReadTimeout(12000);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-type", "text/plain;charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(data.getBytes("UTF-8"));
            out.close();
            if (conn.getResponseCode() != 200) {
                return false;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n = in.read(buf); n != -1; n = in.read(buf)) {
                body.write(buf, 0, n);
            }
            in.close();
            if (DebugFlags.debugEnabled) {
                Logger.log("===> sendData body: " + body);
            }
            // A body of {"content":"ok"} counts as success; a non-JSON body throws and is reported
            // as false.
            return "ok".equals(new JSONObject(body.toString("UTF-8")).optString("content"));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Disconnect runs on every path, including the early returns.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
