/*
 * Declares two POST endpoints that send a prepared body to a caller-supplied URL and decode the
 * JSON reply as a report response.
 */
package com.meituan.android.common.performance.net;

import com.meituan.android.common.performance.report.ReportSender;
import com.sankuai.meituan.retrofit2.Call;
import com.sankuai.meituan.retrofit2.RequestBody;
import com.sankuai.meituan.retrofit2.http.Body;
import com.sankuai.meituan.retrofit2.http.Headers;
import com.sankuai.meituan.retrofit2.http.POST;
import com.sankuai.meituan.retrofit2.http.Url;

public interface ReportApiRetrofitService {

    @Headers({"Accept-Charset: UTF-8"})
    @POST
    Call<ReportSender.ReportResponse> postPerfData(
            @Url String url,
            @Body RequestBody body
    );

    /**
     * Marks the body as gzip-encoded; nothing here compresses it, so callers must pass bytes that
     * are already compressed.
     */
    @Headers({"Accept-Charset: UTF-8", "Content-Encoding: gzip"})
    @POST
    Call<ReportSender.ReportResponse> postCrashData(
            @Url String url,
            @Body RequestBody body
    );
}
