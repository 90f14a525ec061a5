/*
 * Request with a fixed url, form parameters and method; it never sends a raw body, reports no
 * encryption and no retry, and hands its callback to the base class on construction.
 */
package com.zaltavik.analysis.request;

import java.util.Map;

/**
 * 一次不重发的请求：url、参数、GET 或 POST
 */
public class ServerRequest extends BaseRequest {

    private final String url;
    private final Map<String, String> params;
    private final boolean post;

    public ServerRequest(String url, Map<String, String> params, boolean post, RequestCallback callback) {
        this.url = url;
        // The map is stored as given and encoded only when the worker runs, so changes made before
        // then are sent.
        this.params = params;
        this.post = post;
        setCallback(callback);
    }

    @Override
    public boolean isPost() {
        return post;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public Map getParams() {
        return params;
    }

    @Override
    public String getBody() {
        return null;
    }

    @Override
    public boolean canRetry() {
        return false;
    }

    @Override
    public boolean isEncrypted() {
        return false;
    }
}
