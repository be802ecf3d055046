/*
 * Declares the GET request for the perf path, whose reply Gson decodes into PerfConfig.
 */
package com.meituan.android.common.babel.config;

import com.sankuai.meituan.retrofit2.Call;
import com.sankuai.meituan.retrofit2.http.GET;

interface LoadConfigService {
    @GET("perf")
    Call<PerfConfig> loadPerfConfig();
}
