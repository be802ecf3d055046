package com.sankuai.meituan.retrofit2.raw;

import com.sankuai.meituan.retrofit2.Request;

import java.io.IOException;

/**
 * Stand-in for the Retrofit-style HTTP client library (outside code, not served by any registry): only the members the
 * project calls, making real calls over HttpURLConnection.
 */
public interface RawCall {

    RawResponse execute() throws IOException;

    interface Factory {
        RawCall get(Request request);
    }
}
