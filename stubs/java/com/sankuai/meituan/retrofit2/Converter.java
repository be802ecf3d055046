package com.sankuai.meituan.retrofit2;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * Stand-in for the Retrofit-style HTTP client library (outside code, not served by any registry): only the members the
 * project calls, making real calls over HttpURLConnection.
 */
public interface Converter<F, T> {

    T convert(F value) throws IOException;

    abstract class Factory {
        public abstract Converter<ResponseBody, ?> responseBodyConverter(Type type);
    }
}
