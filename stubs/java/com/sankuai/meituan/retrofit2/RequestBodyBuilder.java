package com.sankuai.meituan.retrofit2;

/**
 * Stand-in for the Retrofit-style HTTP client library (outside code, not served by any registry): only the members the
 * project calls, making real calls over HttpURLConnection.
 */
public class RequestBodyBuilder {

    public static RequestBody build(byte[] content, String contentType) {
        return new RequestBody(contentType, content);
    }
}
