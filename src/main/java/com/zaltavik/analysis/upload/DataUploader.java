/*
 * Sends an already built payload to the log endpoint as a gzip-compressed POST and reports whether
 * the server accepted it. buildCommonParams collects user, product, version, channel and network
 * fields from the controller's app info. postData turns those fields into a URL-encoded query
 * string on the address from UrlConfig, streams the compressed body, and then reads the JSON
 * reply. A call returns true only when the user id is set, the response code is 200 and the
 * reply's content field equals "ok". Every other path, including any exception, returns false.
 */
package com.zaltavik.analysis.upload;

import android.text.TextUtils;

import com.norbelor.config.BuildConfig;
import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.device.DeviceInfo;
import com.zaltavik.analysis.device.Logger;
import com.zaltavik.analysis.sdk.api.SdkConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

public class DataUploader {
    private static final boolean DEBUG = false;
    private static List<String> allowedKeys;
    private static List<String> blockedKeys;

    public static List<String> getAllowedKeys() {
        return allowedKeys;

    }

    public static List<String> getBlockedKeys() {
        return blockedKeys;
    }

    /**
     * ConcurrentHashMap rejects null values, so every field goes through putParam, which drops a
     * null instead of throwing. "type" is always 1, "vc" carries the app info's versionCode and
     * "ver" carries the BuildConfig version code.
     */
    private static Map buildCommonParams() {
        Map<String, String> params = new ConcurrentHashMap<String, String>();
        String userId = AnalysisController.getInstance().getAppInfo().userId;
        putParam(params, "userId", userId);
        String pid = AnalysisController.getInstance().getAppInfo().productId;
        int vc = AnalysisController.getInstance().getAppInfo().versionCode;

        String cid = AnalysisController.getInstance().getAppInfo().channelId;
        putParam(params, "pid", pid);
        putParam(params, "vc", String.valueOf(vc));
        putParam(params, "cid", cid);
        putParam(params, "ver", String.valueOf(BuildConfig.VERSION_CODE));
        putParam(params, "net", String.valueOf(DeviceInfo.getNetworkType(AnalysisController.getInstance().getContext())));

        putParam(params, "type", String.valueOf(1));

        return params;
    }

    private static void putParam(Map<String, String> params, String key, String value) {
        if (params != null) {
            if (!TextUtils.isEmpty(key)) {
                if (value != null) {
                    params.put(key, value);
                }
            }
        }
    }

    /**
     * Needs the controller's app info to be set. The method does blocking network I/O, which
     * Android rejects on the main thread.
     */
    public static boolean postData(String data) {
        boolean success = true;
        String userId = AnalysisController.getInstance().getAppInfo().userId;
        // With no user id, the method returns false before building a URL or opening a connection.
        if (TextUtils.isEmpty(userId)) {
            return false;
        }
        String urladdress = UrlConfig.getLogUrl();
        Map<String, String> params = buildCommonParams();
        if (params != null) {
            StringBuilder sb = new StringBuilder();
            // The order of the pairs follows the map's iteration order, which is not fixed.
            // URLEncoder turns a space into "+", so a user id "u 1" becomes "userId=u+1".
            Iterator<String> keyIterator = params.keySet().iterator();
            while (keyIterator.hasNext()) {
                String key = keyIterator.next();
                String value = params.get(key);
                if (sb.length() > 0) {
                    sb.append('&');
                }
                if (value == null) {
                    value = "";
                }

                try {
                    sb.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
                } catch (UnsupportedEncodingException e1) {

                }
            }

            // If the log address already has a query, the parameters are joined with "&". For
            // example, a base ending in "log?a=1" becomes "log?a=1&pid=...".
            if (urladdress.contains("?")) {
                urladdress += "&" + sb.toString();
            } else {
                urladdress += "?" + sb.toString();
            }
        }

        URL url = null;
        try {
            url = new URL(urladdress);


        } catch (MalformedURLException e) {
            e.printStackTrace();

        }

        if (url == null) {
            return false;
        }
        HttpURLConnection urlConnection = null;
        try {

            urlConnection = (HttpURLConnection) url.openConnection();

            // Connecting may take up to 25 s and each read up to 12 s. A timeout throws, is caught
            // below, and the method returns false.
            urlConnection.setConnectTimeout(25000);
            urlConnection.setReadTimeout(12000);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod("POST");
            // Redirects are not followed, so a 3xx reply is not 200 and the method returns false.
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setDoOutput(true);

            urlConnection.setRequestProperty("Content-type", "text/plain;application/json;charset=UTF-8");
            urlConnection.setRequestProperty("Accept", "*/*");
            // This header declares the gzip body that is written through the GZIPOutputStream
            // below.
            urlConnection.setRequestProperty("Content-Encoding", "gzip");

            // 開始連接
            OutputStream out = new GZIPOutputStream(urlConnection.getOutputStream());
            byte[] input = data.getBytes("UTF-8");

            out.write(input);
            // Closing the stream writes the gzip trailer. It must happen before getResponseCode,
            // which completes the request.
            out.close();
            if (urlConnection.getResponseCode() == 200) {
                InputStream resultInputStream = null;
                ByteArrayOutputStream resultOutputStream = null;
                String resultBody = null;
                try {
                    resultInputStream = urlConnection.getInputStream();
                    resultOutputStream = new ByteArrayOutputStream();
                    byte[] btTemp = new byte[1024];
                    int nCount = 0;
                    while ((nCount = resultInputStream.read(btTemp)) != -1) {
                        resultOutputStream.write(btTemp, 0, nCount);
                    }
                    // ByteArrayOutputStream.toString decodes the bytes with the platform's default
                    // charset.
                    resultBody = resultOutputStream.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (resultInputStream != null) {
                        resultInputStream.close();
                    }
                    if (resultOutputStream != null) {
                        resultOutputStream.close();
                    }
                }
                if (SdkConfig.logEnabled) {
                    Logger.log("===> sendData body: " + resultBody);
                }
                // A 200 reply with an empty body still counts as a failure.
                if (TextUtils.isEmpty(resultBody)) {
                    return false;
                }
                JSONObject json = new JSONObject(resultBody);
                // new JSONObject throws on a body that is not JSON, and getString throws when
                // "content" is missing. Both are caught below and give false.
                String mcontent = json.getString("content");
                if (SdkConfig.logEnabled) {
                    Logger.log("===> sendData result: " + mcontent);
                }
                if ("ok".equals(mcontent)) {
                    success = true;
                } else {
                    success = false;
                }

            } else {
                success = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        } finally {
            // The connection is disconnected in finally, so it is released on success, on failure
            // and after an exception.
            try {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return success;
    }

}
