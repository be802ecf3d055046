/*
 * Retrofit interface for fetching the performance config: a GET of api/config whose query comes
 * from the caller's string map.
 */
package com.meituan.android.common.performance.net;

import com.meituan.android.common.performance.config.PerformanceConfig;
import com.sankuai.meituan.retrofit2.Call;
import com.sankuai.meituan.retrofit2.http.GET;
import com.sankuai.meituan.retrofit2.http.QueryMap;

import java.util.Map;

public interface ConfigApiRetrofitService {

    @GET("api/config")
    Call<PerformanceConfig.ConfigResponse> getConfig(@QueryMap Map<String, String> params);
}
