/*
 * Completion and connectivity hooks that an HTTP request session uses while sending.
 */
package com.up.ads.analysis.http.session;

/**
 * Http 请求会话的回调
 */
public interface RequestCallback {

    void onRequestComplete(HttpRequest request, boolean success);

    boolean isConnected();
}
