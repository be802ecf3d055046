/*
 * Posts report payloads through the Retrofit client with blocking calls and sleeps, so it holds
 * the calling thread until it finishes. reportPerf adds the configured token to the URL and gzips
 * bodies longer than 1024 chars unless compression is turned off. reportCrash always gzips. Both
 * make at most two attempts, one second apart, and stop on HTTP 200. They then pass the parsed
 * status to the callback; if anything throws, the error is logged and the callback is skipped.
 */
package com.meituan.android.common.performance.report;

import android.text.TextUtils;

import com.meituan.android.common.performance.config.PerformanceConfig;
import com.meituan.android.common.performance.net.ReportApiRetrofit;
import com.meituan.android.common.performance.util.Logger;
import com.dianping.util.GzipUtils;
import com.meituan.android.common.performance.util.PerfUtils;
import com.sankuai.meituan.retrofit2.Call;
import com.sankuai.meituan.retrofit2.RequestBody;
import com.sankuai.meituan.retrofit2.RequestBodyBuilder;
import com.sankuai.meituan.retrofit2.Response;

public class ReportSender {

    /**
     * Fire-and-forget variant: with no callback, the outcome shows up only in the logs.
     */
    public static void report(String reportKey, String content) {
        reportPerf(reportKey, content, null);
    }

    public static void reportPerf(final String reportKey, String content, final ReportCallback callback) {
        // An empty key, empty content or missing token drops the report silently, and no callback
        // fires.
        if (TextUtils.isEmpty(reportKey)
                || TextUtils.isEmpty(content)
                || TextUtils.isEmpty(PerformanceConfig.getInstance().getToken())) {
            return;
        }

        String url = reportKey + "?token=" + PerformanceConfig.getInstance().getToken();
        Logger.debug("PerformanceManager", "url=" + url);
        Logger.debug("PerformanceManager", content);

        RequestBody body;
        // Example: a 1500-char payload is gzipped and sent as octet-stream, while a 900-char one
        // goes out as plain JSON bytes.
        if (content.length() > 1024 && !PerfUtils.isCompressDisabled()) {
            body = RequestBodyBuilder.build(GzipUtils.compress(content, null), "application/octet-stream");
        } else {
            body = RequestBodyBuilder.build(content.getBytes(), "application/json;charset=UTF-8");
        }

        Call<ReportResponse> call = null;
        Response<ReportResponse> response = null;
        // Both stay -1 if no response arrives, so the callback can receive -1.
        int code = -1;
        int status = -1;
        try {
            call = ReportApiRetrofit.getInstance().postPerfData(url, body);
            // retryTime counts attempts. After a first failure it drops to 1 and the loop runs
            // again; after a second failure it is 0 and the loop ends. That makes two requests at
            // most.
            int retryTime = 2;

            do {
                response = call.execute();
                if (response != null) {
                    code = response.code();

                    ReportResponse reportResponse = response.body();
                    if (reportResponse != null) {
                        status = reportResponse.status;
                    }
                }

                retryTime--;
                if (code == 200) {
                    break;
                }

                // Each retry runs a fresh clone, because a call that has already executed is not
                // run again.
                call = call.clone();
                // This pause also runs after the last failed attempt, before the loop condition
                // ends the loop.
                Thread.sleep(1000);
            } while (code != 200 && retryTime > 0);
            
            // Runs whatever the final HTTP code was. status comes from the response body, not from
            // the HTTP code, and keeps the last value read if a later response had no body.
            if (callback != null) {
                callback.onResult(status);
            }
        } catch (Throwable e) {
            Logger.debug("PerformanceManager", "网络异常");
            Logger.error("NetReport", "report - reportImpl: " + e.getMessage(), e);
        }
    }

    /**
     * Unlike reportPerf, no token is needed, reportKey serves as the whole URL, and content is
     * always gzipped while being labelled form-urlencoded.
     */
    public static void reportCrash(final String reportKey, String content, final ReportCallback callback) {
        if (TextUtils.isEmpty(reportKey) || TextUtils.isEmpty(content)) {
            return;
        }

        Logger.debug("PerformanceManager", "url=" + reportKey);

        RequestBody body = RequestBodyBuilder.build(GzipUtils.compress(content, null), "application/x-www-form-urlencoded");

        Call<ReportResponse> call = null;
        Response<ReportResponse> response = null;
        int code = -1;
        int status = -1;
        try {
            call = ReportApiRetrofit.getInstance().postCrashData(reportKey, body);
            int retryTime = 2;

            do {
                response = call.execute();
                if (response != null) {
                    code = response.code();

                    ReportResponse reportResponse = response.body();
                    if (reportResponse != null) {
                        status = reportResponse.status;
                    }
                }

                retryTime--;
                if (code == 200) {
                    break;
                }

                call = call.clone();
                Thread.sleep(1000);
            } while (code != 200 && retryTime > 0);

            if (callback != null) {
                callback.onResult(status);
            }
        } catch (Throwable e) {
            Logger.debug("PerformanceManager", "网络异常");
            Logger.error("NetReport", "report - reportImpl: " + e.getMessage(), e);
        }
    }

    /**
     * Gson-mapped response body; status stays -1 when the field is absent.
     */
    public static class ReportResponse {
        @com.google.gson.annotations.SerializedName("status")
        int status = -1;
    }
}
