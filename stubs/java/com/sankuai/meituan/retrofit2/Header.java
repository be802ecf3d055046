package com.sankuai.meituan.retrofit2;

/**
 * Stand-in for the Retrofit-style HTTP client library (outside code, not served by any registry): only the members the
 * project calls, making real calls over HttpURLConnection.
 */
public class Header {
    private final String name;
    private final String value;

    public Header(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
