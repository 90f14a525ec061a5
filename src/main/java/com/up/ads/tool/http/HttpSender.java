/*
 * Wraps HttpRequestBuilder for callers that want no exceptions: any failure is logged at debug
 * level and returned as null.
 */
package com.up.ads.tool.http;

import com.up.ads.tool.AdLog;

import java.util.Map;

/**
 * 广告 SDK 的网络请求：失败时返回 null
 */
public class HttpSender {

    public static String get(String url, Map<String, String> headers) {
        try {
            // A null result means either a thrown error or a non-2xx status; the two cannot be
            // told apart.
            return HttpRequestBuilder.create().url(url).headers(headers).build().execute();
        } catch (Exception e) {
            AdLog.debug("HttpSender get " + url + " failed: " + e);
            return null;
        }
    }

    public static String post(String url, String data, Map<String, String> headers) {
        // A null content type keeps the builder's form-encoded default.
        return postWithType(url, data, headers, null);
    }

    public static String postWithType(String url, String data, Map<String, String> headers, String contentType) {
        try {
            return HttpRequestBuilder.create().url(url).headers(headers).body(data, contentType).build().execute();
        } catch (Exception e) {
            AdLog.debug("HttpSender post " + url + " failed: " + e);
            return null;
        }
    }
}
