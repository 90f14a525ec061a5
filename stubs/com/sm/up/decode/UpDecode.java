// Stand-in for the vendor codec com.sm.up.decode.UpDecode: UTF-8 bytes XOR-ed with the key's bytes, then Base64.
package com.sm.up.decode;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class UpDecode {

    private static final String DEFAULT_KEY = "up-ads-stand-in-key";

    private UpDecode() {
    }

    public static String encodeTextForString(String text, String key) {
        if (text == null) return null;
        return Base64.getEncoder().encodeToString(xor(text.getBytes(StandardCharsets.UTF_8), key));
    }

    /** Returns null when text is null or not valid Base64. */
    public static String decodeTextForString(String text, String key) {
        if (text == null) return null;
        try {
            return new String(xor(Base64.getDecoder().decode(text.trim()), key), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static byte[] xor(byte[] data, String key) {
        byte[] k = (key == null || key.isEmpty() ? DEFAULT_KEY : key).getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) out[i] = (byte) (data[i] ^ k[i % k.length]);
        return out;
    }
}
