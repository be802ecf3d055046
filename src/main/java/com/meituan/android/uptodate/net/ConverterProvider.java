/*
 * Lazily creates a shared Gson-backed Retrofit converter factory, checking the field again inside
 * the class lock so threads racing on the first call do not each build one.
 */
package com.meituan.android.uptodate.net;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sankuai.meituan.retrofit2.Converter;
import com.sankuai.meituan.retrofit2.converter.gson.GsonConverterFactory;

public class ConverterProvider {
    private static Converter.Factory converterFactory;

    public static Converter.Factory getConverterFactory() {
        if (converterFactory == null) {
            synchronized (ConverterProvider.class) {
                if (converterFactory == null) {
                    converterFactory = GsonConverterFactory.create(createGson());
                }
            }
        }
        return converterFactory;
    }

    /**
     * Returns a new default-configured Gson on every call; the shared factory is built from one of
     * these.
     */
    public static Gson createGson() {
        return new GsonBuilder().create();
    }
}
