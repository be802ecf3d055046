package com.sankuai.meituan.retrofit2;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Retrofit-style HTTP client library (outside code, not served by any registry): only the members the
 * project calls, making real calls over HttpURLConnection.
 */
public class Request {
    private final String url;
    private final String method;
    private final List<Header> headers;
    private final RequestBody body;

    Request(Builder builder) {
        url = builder.url;
        method = builder.method;
        headers = new ArrayList<>(builder.headers);
        body = builder.body;
    }

    public String url() {
        return url;
    }

    public String method() {
        return method;
    }

    public List<Header> headers() {
        return headers;
    }

    public RequestBody body() {
        return body;
    }

    public Builder newBuilder() {
        Builder builder = new Builder();
        builder.url = url;
        builder.method = method;
        builder.headers.addAll(headers);
        builder.body = body;
        return builder;
    }

    public static class Builder {
        private String url;
        private String method = "GET";
        private final List<Header> headers = new ArrayList<>();
        private RequestBody body;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder method(String method, RequestBody body) {
            this.method = method;
            this.body = body;
            return this;
        }

        public Builder addHeader(String name, String value) {
            headers.add(new Header(name, value));
            return this;
        }

        public Request build() {
            return new Request(this);
        }
    }
}
