/*
 * Holds one lazily created Retrofit client for fetching performance config and uploading reports,
 * with Gson conversion and a call factory chosen when the client is built. Each API method turns
 * the shared client into a service proxy and returns an unexecuted Call for the caller to run. The
 * custom factory must be set before the first getInstance call.
 */
package com.meituan.android.common.performance.net;

import com.meituan.android.common.performance.config.PerformanceConfig;
import com.meituan.android.common.performance.report.ReportSender;
import com.sankuai.meituan.retrofit2.Call;
import com.sankuai.meituan.retrofit2.RequestBody;
import com.sankuai.meituan.retrofit2.Retrofit;
import com.sankuai.meituan.retrofit2.converter.gson.GsonConverterFactory;
import com.sankuai.meituan.retrofit2.http.Body;
import com.sankuai.meituan.retrofit2.http.QueryMap;
import com.sankuai.meituan.retrofit2.http.Url;
import com.sankuai.meituan.retrofit2.raw.RawCall;

import java.util.Map;

public class ReportApiRetrofit {
    private Retrofit retrofit;
    private static volatile ReportApiRetrofit instance;
    private ReportApiRetrofit() {
        retrofit = new Retrofit.Builder()
                .baseUrl("http://perf-report.example/")
                .callFactory(customCallFactory != null ? customCallFactory : CallFactoryProvider.getCallFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

    }

    public static ReportApiRetrofit getInstance() {
        if (instance == null) {
            synchronized (ReportApiRetrofit.class) {
                if (instance == null) {
                    instance = new ReportApiRetrofit();
                }
            }
        }
        return instance;
    }

    public Call<PerformanceConfig.ConfigResponse> getConfig(@QueryMap Map<String, String> params) {
        return retrofit.create(ConfigApiRetrofitService.class).getConfig(params);
    }

    public Call<ReportSender.ReportResponse> postPerfData(@Url String url,
                                                          @Body RequestBody body) {
        // Url is the full address for this one request and overrides the base URL; postCrashData
        // works the same way.
        return retrofit.create(ReportApiRetrofitService.class).postPerfData(url, body);
    }

    public Call<ReportSender.ReportResponse> postCrashData(@Url String url,
                                                          @Body RequestBody body) {
        return retrofit.create(ReportApiRetrofitService.class).postCrashData(url, body);
    }

    private static RawCall.Factory customCallFactory = null;

    /**
     * Passing null restores the shared default factory, but only for a client not yet built.
     */
    public static void setCallFactory(RawCall.Factory callFactory) {
        customCallFactory = callFactory;
    }
}
