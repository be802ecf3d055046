package com.sankuai.meituan.retrofit2.converter.gson;

import com.google.gson.Gson;
import com.sankuai.meituan.retrofit2.Converter;
import com.sankuai.meituan.retrofit2.ResponseBody;

import java.lang.reflect.Type;

/**
 * Stand-in for the Retrofit-style HTTP client library (outside code, not served by any registry): only the members the
 * project calls, making real calls over HttpURLConnection.
 */
public class GsonConverterFactory extends Converter.Factory {
    private final Gson gson;

    private GsonConverterFactory(Gson gson) {
        this.gson = gson;
    }

    public static GsonConverterFactory create() {
        return create(new Gson());
    }

    public static GsonConverterFactory create(Gson gson) {
        return new GsonConverterFactory(gson);
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(final Type type) {
        return new Converter<ResponseBody, Object>() {
            @Override
            public Object convert(ResponseBody value) {
                return gson.fromJson(value.string(), type);
            }
        };
    }
}
