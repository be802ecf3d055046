package com.sankuai.meituan.retrofit2;

/**
 * Stand-in for the Retrofit-style HTTP client library (outside code, not served by any registry): only the members the
 * project calls, making real calls over HttpURLConnection.
 */
public class HttpUrl {
    private final String url;

    private HttpUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return url;
    }

    public static class Builder {
        private String scheme = "http";
        private String host = "";
        private String encodedPath = "/";
        private String query;

        public Builder scheme(String scheme) {
            this.scheme = scheme;
            return this;
        }

        public Builder host(String host) {
            this.host = host;
            return this;
        }

        public Builder encodedPath(String encodedPath) {
            this.encodedPath = encodedPath == null || encodedPath.isEmpty() ? "/" : encodedPath;
            return this;
        }

        public Builder query(String query) {
            this.query = query;
            return this;
        }

        public HttpUrl build() {
            return new HttpUrl(scheme + "://" + host + encodedPath + (query == null ? "" : "?" + query));
        }
    }
}
