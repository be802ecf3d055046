package com.sankuai.meituan.retrofit2;

import java.io.IOException;

/**
 * Stand-in for the Retrofit-style HTTP client library (outside code, not served by any registry): only the members the
 * project calls, making real calls over HttpURLConnection.
 */
public interface Call<T> {

    Response<T> execute() throws IOException;

    Call<T> clone();
}
