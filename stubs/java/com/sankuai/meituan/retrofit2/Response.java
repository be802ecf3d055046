package com.sankuai.meituan.retrofit2;

import java.util.List;

/**
 * Stand-in for the Retrofit-style HTTP client library (outside code, not served by any registry): only the members the
 * project calls, making real calls over HttpURLConnection.
 */
public class Response<T> {
    private final String url;
    private final int code;
    private final String message;
    private final List<Header> headers;
    private final T body;

    Response(String url, int code, String message, List<Header> headers, T body) {
        this.url = url;
        this.code = code;
        this.message = message;
        this.headers = headers;
        this.body = body;
    }

    public int code() {
        return code;
    }

    public String message() {
        return message;
    }

    public List<Header> headers() {
        return headers;
    }

    public String url() {
        return url;
    }

    /** The converted body of a 2xx answer; null for any other status. */
    public T body() {
        return body;
    }
}
