package com.sankuai.meituan.retrofit2;

/**
 * Stand-in for the Retrofit-style HTTP client library (outside code, not served by any registry): only the members the
 * project calls, making real calls over HttpURLConnection.
 */
public class RequestBody {
    private final String contentType;
    private final byte[] content;

    RequestBody(String contentType, byte[] content) {
        this.contentType = contentType;
        this.content = content;
    }

    public String contentType() {
        return contentType;
    }

    public long contentLength() {
        return content.length;
    }

    public byte[] content() {
        return content;
    }
}
