package com.sankuai.meituan.retrofit2;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the Retrofit-style HTTP client library (outside code, not served by any registry): only the members the
 * project calls, making real calls over HttpURLConnection.
 */
public class ResponseBody {
    private final byte[] bytes;

    public ResponseBody(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] bytes() {
        return bytes;
    }

    public String string() {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
