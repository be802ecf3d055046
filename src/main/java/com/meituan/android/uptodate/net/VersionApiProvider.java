/*
 * Builds a Retrofit client for the version endpoint. It picks the test or production base URL by
 * flag and uses ConverterProvider's converter to parse the response.
 */
package com.meituan.android.uptodate.net;

import android.content.Context;

import com.meituan.android.uptodate.model.VersionInfoBean;
import com.sankuai.meituan.retrofit2.Call;
import com.sankuai.meituan.retrofit2.Retrofit;
import com.sankuai.meituan.retrofit2.http.GET;
import com.sankuai.meituan.retrofit2.http.Query;

/**
 * 版本检查接口
 */
public class VersionApiProvider {

    /**
     * GET api/version relative to the base URL, with the name, version, channel, cache key and the
     * two time bounds as query parameters.
     */
    public interface VersionService {
        @GET("api/version")
        Call<VersionInfoBean> getVersionInfo(@Query("name") String name, @Query("version") int version,
                @Query("channel") String channel, @Query("cacheKey") String cacheKey,
                @Query("sinceTime") long sinceTime, @Query("untilTime") long untilTime);
    }

    /**
     * Builds a new Retrofit instance on every call rather than reusing one.
     */
    public static VersionService getService(Context context, boolean testEnvironment) {
        return new Retrofit.Builder()
                .baseUrl(testEnvironment ? "http://update-test.example/" : "http://update.example/")
                .addConverterFactory(ConverterProvider.getConverterFactory())
                .build()
                .create(VersionService.class);
    }
}
