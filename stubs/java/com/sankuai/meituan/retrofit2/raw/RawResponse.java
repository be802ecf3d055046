package com.sankuai.meituan.retrofit2.raw;

import com.sankuai.meituan.retrofit2.Header;
import com.sankuai.meituan.retrofit2.ResponseBody;

import java.util.List;

/**
 * Stand-in for the Retrofit-style HTTP client library (outside code, not served by any registry): only the members the
 * project calls, making real calls over HttpURLConnection.
 */
public class RawResponse {
    private final String url;
    private final int code;
    private final String reason;
    private final List<Header> headers;
    private final ResponseBody body;

    public RawResponse(String url, int code, String reason, List<Header> headers, ResponseBody body) {
        this.url = url;
        this.code = code;
        this.reason = reason;
        this.headers = headers;
        this.body = body;
    }

    public String url() {
        return url;
    }

    public int code() {
        return code;
    }

    public String reason() {
        return reason;
    }

    public List<Header> headers() {
        return headers;
    }

    public ResponseBody body() {
        return body;
    }
}
