package com.sankuai.meituan.retrofit2;

import com.sankuai.meituan.retrofit2.raw.RawResponse;

import java.io.IOException;

/**
 * Stand-in for the Retrofit-style HTTP client library (outside code, not served by any registry): only the members the
 * project calls, making real calls over HttpURLConnection.
 */
public interface Interceptor {

    RawResponse intercept(Chain chain) throws IOException;

    interface Chain {
        Request request();

        RawResponse proceed(Request request) throws IOException;
    }
}
