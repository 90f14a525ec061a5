/*
 * Runs each request on one worker thread shared by all instances, so requests execute one after
 * another in submission order, and an instance ignores execute while its own run is in flight.
 * Subclasses supply the method, url, parameters and optional body: GET appends the encoded
 * parameters to the url, while POST writes the body or the form string. The callback always runs
 * on the worker, with the response text (the error stream from status 400 up) and the status; the
 * code stays 0 if no status was read and the result stays null if reading failed.
 */
package com.zaltavik.analysis.request;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 一次 http 请求：在工作线程执行，结果交给 {@link RequestCallback}。
 * 是否重发由回调决定（{@link #canRetry()}、{@link #getRetryCount()}）。
 */
public abstract class BaseRequest {

    /**
     * One worker for every request, so a slow request delays all that follow.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    private RequestCallback callback;
    /**
     * Volatile because execute reads it on the caller's thread while the worker clears it.
     */
    private volatile boolean running;
    private int retryCount;

    public abstract boolean isPost();

    public abstract String getUrl();

    public abstract Map getParams();

    /** 不为空时作为请求体发送，否则发送表单参数 */
    public abstract String getBody();

    public abstract boolean canRetry();

    public abstract boolean isEncrypted();

    public void setCallback(RequestCallback callback) {
        this.callback = callback;
    }

    public boolean isRunning() {
        return running;
    }

    /** 已执行的次数 */
    public int getRetryCount() {
        return retryCount;
    }

    public void execute() {
        if (running) {
            return;
        }
        running = true;
        // Counted before dispatch, so during the first callback getRetryCount() already returns 1.
        retryCount++;
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                String result = null;
                int code = 0;
                HttpURLConnection conn = null;
                try {
                    String params = encodeParams(getParams());
                    String body = getBody();
                    String url = getUrl();
                    if (!isPost() && params.length() > 0) {
                        url += (url.contains("?") ? "&" : "?") + params;
                    }
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(20000);
                    conn.setReadTimeout(20000);
                    if (isPost()) {
                        conn.setRequestMethod("POST");
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", body != null
                                ? "text/plain;charset=UTF-8" : "application/x-www-form-urlencoded;charset=UTF-8");
                        OutputStream out = conn.getOutputStream();
                        out.write((body != null ? body : params).getBytes("UTF-8"));
                        out.close();
                    }
                    code = conn.getResponseCode();
                    // getInputStream throws for error statuses, so the error stream is read from
                    // 400 up; it can be null, which leaves result null.
                    InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                    if (in != null) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        byte[] buf = new byte[1024];
                        for (int n = in.read(buf); n != -1; n = in.read(buf)) {
                            bytes.write(buf, 0, n);
                        }
                        in.close();
                        result = bytes.toString("UTF-8");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                // Cleared before the callback so the callback can call execute again to resend the
                // same request.
                running = false;
                if (callback != null) {
                    callback.onComplete(result, code);
                }
            }
        });
    }

    /**
     * Joins URL-encoded key=value pairs with &; a null value becomes empty, e.g. {k="a b"} gives
     * "k=a+b", and the pair order follows the map's iteration order.
     */
    private static String encodeParams(Map params) throws Exception {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Object key : params.keySet()) {
                Object value = params.get(key);
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(String.valueOf(key), "UTF-8")).append('=')
                        .append(URLEncoder.encode(value == null ? "" : String.valueOf(value), "UTF-8"));
            }
        }
        return sb.toString();
    }
}
