/*
 * URL-encodes event fields as UTF-8, so a space becomes + and & or = become percent escapes; null
 * input and encoding failure both return null.
 */
package com.zaltavik.analysis.device.codec;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 事件字段的编码：保证字段内不出现分隔符
 */
public class StringEncoder {

    public static String encode(String content) {
        if (content == null) {
            return null;
        }
        try {
            return URLEncoder.encode(content, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
