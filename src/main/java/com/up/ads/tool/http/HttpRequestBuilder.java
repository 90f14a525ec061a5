/*
 * Configures and runs one blocking HttpURLConnection request. The setters only store values and
 * build() returns the same object. execute() opens the connection, sends the body if one was set,
 * and reads the whole response as UTF-8 text.
 */
package com.up.ads.tool.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * 一次 http 请求：GET，或带请求体的 POST；应答 2xx 时返回应答内容，否则 null
 */
public class HttpRequestBuilder {

    private String url;
    private String body;
    /**
     * Used for a POST body unless body() receives a non-null type.
     */
    private String contentType = "application/x-www-form-urlencoded;charset=UTF-8";
    private Map<String, String> headers;
    /**
     * Both timeouts are in milliseconds, 15 seconds by default.
     */
    private int connectTimeout = 15000;
    private int readTimeout = 15000;

    public static HttpRequestBuilder create() {
        return new HttpRequestBuilder();
    }

    public HttpRequestBuilder url(String url) {
        this.url = url;
        return this;
    }

    /** 设置请求体即为 POST */
    public HttpRequestBuilder body(String body, String contentType) {
        // Storing "" for a null body still marks the request as a POST, sent with an empty body.
        this.body = body == null ? "" : body;
        if (contentType != null) this.contentType = contentType;
        return this;
    }

    public HttpRequestBuilder headers(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    public HttpRequestBuilder connectTimeout(int millis) {
        this.connectTimeout = millis;
        return this;
    }

    public HttpRequestBuilder readTimeout(int millis) {
        this.readTimeout = millis;
        return this;
    }

    public HttpRequestBuilder build() {
        return this;
    }

    public String execute() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setUseCaches(false);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // With no body set, the connection keeps its default method, GET.
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            int code = conn.getResponseCode();
            // Any status outside 200..299, such as 404 or 500, yields null without reading the
            // response. Network errors surface as IOException.
            if (code < 200 || code >= 300) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n = in.read(buf); n != -1; n = in.read(buf)) {
                result.write(buf, 0, n);
            }
            in.close();
            return result.toString("UTF-8");
        } finally {
            // Runs on every path, including a thrown exception and the non-2xx return.
            conn.disconnect();
        }
    }
}
