/*
 * Uploads a log string as a gzip-compressed POST body and reports whether both the HTTP status and
 * the status field of the JSON reply equal 200. uploadLog builds the body once through
 * buildRequestBody and gzipCompress. It then repeats cloned calls in a do-while bounded by
 * retryCount, pausing through sleepBeforeRetry after each unsuccessful attempt. The class is its
 * own RetryPolicy, with three attempts and 200 ms, and a non-null fallbackPolicy takes precedence
 * for both values.
 */
package com.meituan.android.common.babel.network;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.sankuai.meituan.retrofit2.Call;
import com.sankuai.meituan.retrofit2.RequestBody;
import com.sankuai.meituan.retrofit2.RequestBodyBuilder;
import com.sankuai.meituan.retrofit2.Response;
import com.sankuai.meituan.retrofit2.Retrofit;
import com.sankuai.meituan.retrofit2.callfactory.urlconnection.UrlConnectionCallFactory;
import com.sankuai.meituan.retrofit2.converter.gson.GsonConverterFactory;
import com.sankuai.meituan.retrofit2.raw.RawCall;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.zip.GZIPOutputStream;

/**
 * 上传性能日志
 */
public class LogUploader implements RetryPolicy {

    private RetryPolicy fallbackPolicy;
    private final String reportUrl = "http://report.example/";
    private RawCall.Factory callFactory = UrlConnectionCallFactory.create();

    private final LogUploadService service;

    public LogUploader() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(reportUrl)
                .callFactory(callFactory)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        this.service = retrofit.create(LogUploadService.class);
    }


    /**
     * 构建gzip压缩后的RequestBody
     */
    private RequestBody buildRequestBody(String logStr) {
        // An empty or null log returns null, which makes uploadLog return false without any
        // request.
        if(TextUtils.isEmpty(logStr)){
            return null;
        }

        final byte[] data = gzipCompress(logStr, null);
        return RequestBodyBuilder.build(data, "application/octet-stream");
    }

    /**
     * GZIP压缩
     */
    private byte[] gzipCompress(String original, String encoding) {
        if (TextUtils.isEmpty(original)) {
            return null;
        }
        // A null or empty encoding falls back to UTF-8, and buildRequestBody passes null.
        String charset = TextUtils.isEmpty(encoding) ? "UTF-8" : encoding;

        byte[] result = null;
        ByteArrayOutputStream bos = null;
        GZIPOutputStream gos = null;
        try {
            bos = new ByteArrayOutputStream();
            gos = new GZIPOutputStream(bos);
            gos.write(original.getBytes(charset));
            gos.flush();
            bos.close();
            // Closing the gzip stream finishes compression and writes the trailer into bos, so
            // toByteArray must come after it; closing a ByteArrayOutputStream has no effect on its
            // contents.
            gos.close();
            result = bos.toByteArray();
        } catch (IOException e) {
            // 压缩失败时返回null
        } finally {
            // Closes both streams again on every path; after an IOException, result stays null and
            // null is returned.
            try {
                if (bos != null) {
                    bos.close();
                }
                if (gos != null) {
                    gos.close();
                }
            } catch (IOException ignore) {
            }
            if (result != null) {
                return result;
            }
            return null;
        }
    }

    /**
     * 上传日志到服务器
     * @return 是否上传成功
     */
    public boolean uploadLog(String logStr) {
        final RequestBody body = buildRequestBody(logStr);
        if(body != null) {
            // retry starts at the policy maximum, 3 by default, and counts attempts; status stays
            // -1 until a reply body is read.
            int retry = retryCount();
            int statusCode = -1;
            int status = -1;

            Call<UploadResponse> call = service.postLogData(body);
            do {
                try {
                    call = call.clone();
                    Response<UploadResponse> response = call.execute();
                    // A null response, a null body or an exception ends the loop without another
                    // attempt.
                    if (response == null) {
                        break;
                    }
                    statusCode = response.code();
                    // continue jumps to the do-while condition after finally has run, so only
                    // non-200 HTTP codes lead to another attempt.
                    if (statusCode != HttpURLConnection.HTTP_OK) {
                        continue;
                    }

                    if (response.body() == null) {
                        break;
                    }

                    UploadResponse uploadResponse = response.body();
                    status = uploadResponse.status;
                    break;
                } catch (Throwable e) {
                    break;
                } finally {
                    retry--;
                    // Pauses after every attempt that did not fully succeed, including the last
                    // one, so three 503 replies cost three pauses of 200 ms.
                    if (statusCode != HttpURLConnection.HTTP_OK || status != HttpURLConnection.HTTP_OK) {
                        sleepBeforeRetry();
                    }
                }
            }
            while (retry > 0);
            // For example, HTTP 200 with a body status of 500 breaks after one attempt and returns
            // false.
            return statusCode == HttpURLConnection.HTTP_OK && status == HttpURLConnection.HTTP_OK;
        }
        return false;
    }

    private int retryCount() {
        // fallbackPolicy, when set, supplies both the attempt count here and the delay in
        // sleepBeforeRetry instead of this class's own values.
        return fallbackPolicy != null ? fallbackPolicy.getMaxRetries() : getMaxRetries();
    }

    private void sleepBeforeRetry() {
        long millis = fallbackPolicy != null ? fallbackPolicy.getRetryDelayMillis() : getRetryDelayMillis();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gson fills status from the reply JSON, and it stays -1 when the field is missing.
     */
    public static class UploadResponse {
        @SerializedName("status")
        int status = -1;
    }

    @Override
    public int getMaxRetries() {
        return 3;
    }

    @Override
    public long getRetryDelayMillis() {
        return 200L;
    }
}
