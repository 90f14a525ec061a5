/*
 * Builds a form-encoded parameter string across any number of addParams calls. Pairs are joined
 * with '&' in map iteration order, and keys and values are URL-encoded as UTF-8.
 */
package com.up.ads.tool.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 表单参数串 k=v&k2=v2（URL 编码）
 */
public class UrlQuery {

    private final StringBuilder query = new StringBuilder();

    public UrlQuery addParams(Map<String, String> params) {
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Null keys are skipped and null values are encoded as empty, so {a:"x y", b:null}
                // gives "a=x+y&b=".
                if (entry.getKey() == null) continue;
                if (query.length() > 0) query.append('&');
                query.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
            }
        }
        return this;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    @Override
    public String toString() {
        return query.toString();
    }
}
