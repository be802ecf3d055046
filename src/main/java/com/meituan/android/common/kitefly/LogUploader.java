/*
 * Gzips a log payload and posts it through a Retrofit service, retrying some failures with a fixed
 * 200 ms pause and at most three attempts in all. After most attempts that get an HTTP response,
 * reportResult may send a second, smaller usage report saying whether that upload succeeded and
 * how many compressed bytes it carried. Usage reports are throttled to one success per day through
 * a timestamp in a cache file, which readLastReportTime and writeLastReportTime share. Requests
 * run synchronously and the pauses block, so a caller's thread is held for the whole exchange,
 * usage report included.
 */
package com.meituan.android.common.kitefly;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.sankuai.meituan.retrofit2.Call;
import com.sankuai.meituan.retrofit2.HttpUrl;
import com.sankuai.meituan.retrofit2.Interceptor;
import com.sankuai.meituan.retrofit2.Request;
import com.sankuai.meituan.retrofit2.RequestBody;
import com.sankuai.meituan.retrofit2.RequestBodyBuilder;
import com.sankuai.meituan.retrofit2.Response;
import com.sankuai.meituan.retrofit2.Retrofit;
import com.sankuai.meituan.retrofit2.callfactory.urlconnection.UrlConnectionCallFactory;
import com.sankuai.meituan.retrofit2.converter.gson.GsonConverterFactory;
import com.sankuai.meituan.retrofit2.raw.RawCall;
import com.sankuai.meituan.retrofit2.raw.RawResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.nio.channels.FileLock;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件内容上传
 */
class LogUploader {

    /**
     * Supplies the app key and session id for usage reports; a null env or an empty key suppresses
     * them.
     */
    private final AppEnv env;
    private final Context mContext;
    private final LogUploadService service;
    /**
     * Holds the time of the last successful usage report, as a serialized long that both
     * readLastReportTime and writeLastReportTime use.
     */
    private final File requestTimeFile;
    /**
     * Sent as a header only when the mock server is on and the value is non-empty; nothing else in
     * this class reads it.
     */
    String deviceId = "";

    LogUploader(Context context, AppEnv env, RawCall.Factory urlConnectionCallFactory) {
        mContext = context;
        this.env = env;
        requestTimeFile = new File(context.getCacheDir() + "/kitefly", "request_time");
        // A null factory falls back to the URL-connection factory, so callers may pass null.
        final RawCall.Factory callFactory = urlConnectionCallFactory == null ? UrlConnectionCallFactory.create() : urlConnectionCallFactory;
        // The Gson converter turns each response body into UploadResponse, and the interceptor
        // runs on every request, usage reports included.
        service = new Retrofit.Builder()
                .baseUrl("http://report.example/")
                .callFactory(callFactory)
                .addConverterFactory(GsonConverterFactory.create())
                .addInterceptor(new Interceptor() {
                    @Override
                    public RawResponse intercept(Chain chain) throws IOException {
                        Request request = null;
                        try {
                            request = chain.request();
                            // 开启mock时，将请求转发到mock服务器
                            if (Config.useMockServer) {
                                // The original URL is parsed so its raw path and query carry over
                                // unchanged, while its host and scheme travel in headers for the
                                // mock server to use.
                                String originUrl = request.url();
                                URI uri = new URI(originUrl);
                                HttpUrl.Builder builder = new HttpUrl.Builder()
                                        .scheme("http")
                                        .host("appmock.example")
                                        .encodedPath(uri.getRawPath())
                                        .query(uri.getRawQuery());
                                String url = builder.build().toString();
                                Request.Builder requestBuilder = request.newBuilder()
                                        .url(url)
                                        .addHeader("MKOriginHost", uri.getHost())
                                        .addHeader("MKScheme", uri.getScheme())
                                        .addHeader("MKTunnelType", "http")
                                        .addHeader("MKAppID", "10");
                                if (!TextUtils.isEmpty(deviceId)) {
                                    requestBuilder.addHeader("mkunionid", deviceId);
                                }
                                request = requestBuilder.build();
                            }
                        } catch (Throwable e) {
                            // Any failure here, such as an unparsable URL, is printed and the
                            // request goes on as it stood before the failed step.
                            e.printStackTrace();
                        }
                        return chain.proceed(request);
                    }
                })
                .build().create(LogUploadService.class);
    }

    /**
     * Returns true only when the server answers HTTP 200 and the body's status is also 200; empty
     * input or a failed compression returns false before any request is made.
     */
    boolean uploadLogs(String logContent) {
        int statusCode = -1;

        //gzip
        if (TextUtils.isEmpty(logContent)) {
            return false;
        }
        byte[] content = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        GZIPOutputStream gos = null;
        try {
            gos = new GZIPOutputStream(baos);
            // The text is compressed as UTF-8, and the bytes are taken only after close so that
            // the gzip trailer is included.
            gos.write(logContent.getBytes("UTF-8"));
            gos.flush();
            gos.close();
            baos.close();
            content = baos.toByteArray();
        } catch (Throwable e) {
        } finally {
            try {
                baos.close();
                if (gos != null) {
                    gos.close();
                }
            } catch (IOException e) {
            }
        }
        // Content stays null when compression threw, which counts as a failed upload.
        if (content == null) {
            return false;
        }


        RequestBody body = RequestBodyBuilder.build(content, "application/octet-stream");
        // The compressed size, not the text length, is what usage reports record as traffic.
        long contentLength = body.contentLength();
        final Call<UploadResponse> nval = service.postLogData(body);
        if (nval != null) {
            // With three allowed retries, a run of ordinary non-200 codes makes three attempts in
            // all: the count reaches 1, 2 and then 3, which ends the loop.
            int maxRetries = getRetryCount();
            int retriedCount = 0;
            int httpCode = -1;
            while (true) {
                try {
                    // Each attempt executes a clone, leaving the prepared call unused so it can be
                    // copied again on the next pass.
                    Call<UploadResponse> clonedNval = nval.clone();
                    final Response<UploadResponse> response = clonedNval.execute();
                    // A null response, like a null body below, gives up at once after the pause,
                    // with no usage report.
                    if (response == null) {
                        sleepBeforeRetry();
                        return false;
                    }
                    httpCode = response.code();
                    Logger.debug("FLY_DEBUG", "loguploader url:" + response.url());
                    Logger.debug("FLY_DEBUG", "loguploader httpCode:" + httpCode);
                    Logger.debug("FLY_DEBUG", "loguploader message:" + response.message());
                    if (httpCode == 200) {
                        if (response.body() == null) {
                            sleepBeforeRetry();
                            return false;
                        }
                        // Application status comes from the body; a body without a status field
                        // keeps UploadResponse's default of -1 and counts as failure.
                        statusCode = response.body().status;
                        Logger.debug("FLY_DEBUG", "loguploader statusCode:" + statusCode);
                        // The usage report goes out before this method returns, so its own network
                        // time adds to this call's duration.
                        reportResult(httpCode, statusCode, contentLength);
                        if (statusCode != 200) {
                            sleepBeforeRetry();
                        }
                        return httpCode == 200 && statusCode == 200;
                    } else if (httpCode >= 500 || httpCode == 413) {
                        // Server errors and 413 are final: reported, then returned as failure with
                        // no further attempt.
                        reportResult(httpCode, -1, contentLength);
                        sleepBeforeRetry();
                        return false;
                    }
                } catch (Throwable r) {
                    // Any throwable ends the upload with false; the pause is skipped only when
                    // both codes were already 200.
                    if (!(httpCode == 200 && statusCode == 200)) {
                        sleepBeforeRetry();
                    }
                    return false;
                }
                // 其他状态码重试
                retriedCount++;
                sleepBeforeRetry();
                // Each retried attempt is reported with status -1, since no body status was read
                // for it.
                reportResult(httpCode, -1, contentLength);
                if (retriedCount >= maxRetries) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Sends at most one usage report per day: a missing or unreadable time file reads as -1, so
     * now minus -1 exceeds 86,400,000 ms and the report goes out. The time is rewritten only when
     * the report succeeds, so a failed report is tried again on later calls.
     */
    private void reportResult(int httpCode, int statusCode, long contentLength) {
        long time = readLastReportTime();
        // 间隔为一天
        boolean yes = (System.currentTimeMillis() - time) > 1000 * 24 * 60 * 60;
        if (isNetworkAvailable(mContext) && yes) {
            // The upload counts as a success only when both codes are 200; callers pass -1 as
            // status for every other outcome.
            String request = buildUsageReport(httpCode == 200 && statusCode == 200, contentLength);
            // The result is ignored; a null report, produced when there is no app key, makes
            // uploadAndRecordSuccess return false before any request.
            uploadAndRecordSuccess(request);
        }
    }

    /**
     * Requires an active network that is both connected and available; a null context, no network
     * info or any exception gives false.
     */
    private boolean isNetworkAvailable(Context mContext) {
        boolean isAvailable = false;
        if (mContext == null) {
            return false;
        }
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null) {
                return info.isConnected() && info.isAvailable();
            }

        } catch (Throwable e) {

        }
        return isAvailable;
    }


    /**
     * Both the retry count and the delay are fixed, 3 and 200 ms, and uploadLogs and
     * uploadAndRecordSuccess share them.
     */
    private int getRetryCount() {
        return getMaxRetries();
    }


    /**
     * Blocks the calling thread for the retry delay; an interrupt ends the pause early and is
     * printed.
     */
    private void sleepBeforeRetry() {
        try {
            Thread.sleep(getRetryDelay());
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private int getMaxRetries() {
        return 3;
    }

    private long getRetryDelay() {
        return 200;
    }

    /**
     * Sends a usage report the same way uploadLogs sends logs but never calls reportResult, so a
     * report cannot trigger another report. Unlike uploadLogs, every non-200 HTTP code, 5xx and
     * 413 included, is retried up to three attempts.
     */
    private boolean uploadAndRecordSuccess(String usage) {
        int statusCode = -1;
        byte[] content = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        GZIPOutputStream gos = null;
        // A null string from buildUsageReport lands here and ends the call before any request.
        if (TextUtils.isEmpty(usage)) {
            return false;
        }
        try {
            gos = new GZIPOutputStream(baos);
            gos.write(usage.getBytes("UTF-8"));
            gos.flush();
            gos.close();
            baos.close();
            content = baos.toByteArray();
        } catch (Throwable e) {
        } finally {
            try {
                baos.close();
                if (gos != null) {
                    gos.close();
                }
            } catch (IOException e) {
            }
        }

        if (content == null) {
            return false;
        }
        RequestBody body = RequestBodyBuilder.build(content, "application/octet-stream");
        final Call<UploadResponse> nval = service.postLogData(body);
        if (nval != null) {
            int maxRetries = getRetryCount();
            int httpCode = -1;
            int retriedCount = 0;
            while (true) {
                try {
                    Call<UploadResponse> clonedNval = nval.clone();
                    final Response<UploadResponse> response = clonedNval.execute();
                    if (response == null) {
                        sleepBeforeRetry();
                        return false;
                    }
                    httpCode = response.code();
                    Logger.debug("FLY_DEBUG", "loguploader url:" + response.url());
                    Logger.debug("FLY_DEBUG", "loguploader httpCode:" + httpCode);
                    Logger.debug("FLY_DEBUG", "loguploader message:" + response.message());
                    if (httpCode == 200) {
                        if (response.body() == null) {
                            sleepBeforeRetry();
                            return false;
                        }
                        statusCode = response.body().status;
                        Logger.debug("FLY_DEBUG", "loguploader statusCode:" + statusCode);
                    }
                } catch (Throwable r) {
                    if (!(httpCode == 200 && statusCode == 200)) {
                        sleepBeforeRetry();
                    }
                    return false;
                }
                // Any HTTP 200 ends the loop, whether or not the body status is also 200.
                if (httpCode == 200) {
                    if (statusCode != 200) {
                        sleepBeforeRetry();
                    }
                    break;
                }
                // 非200状态码重试
                retriedCount++;
                sleepBeforeRetry();
                if (retriedCount >= maxRetries) {
                    break;
                }
            }
            // Only a full success stores the current time, which restarts the one-day wait in
            // reportResult.
            if (httpCode == 200 && statusCode == 200) {
                writeLastReportTime(System.currentTimeMillis());
            }
            return httpCode == 200 && statusCode == 200;
        }
        return false;
    }

    private String orDefault(String value, String defaultValue) {
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        return value;
    }

    /**
     * Builds a one-element array whose single log holds report_result as 1 or 0 and report_traffic
     * as the compressed byte count; for example, a successful 512-byte upload gives report_result
     * 1 and report_traffic 512.
     */
    private String buildUsageReport(boolean status, long traffic) {
        JSONArray array = null;
        try {
            array = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("category", "fe_perf_report");
            jsonObject.put("category_type", "fe_perf");
            // Without a token there is no report, and the upload's own result stands.
            if (env == null || TextUtils.isEmpty(env.getAppKey())) {
                return null;
            }

            // This local shadows the env field, so the field is reached through this.env below; os
            // is always Android here, with no test-environment value.
            JSONObject env = new JSONObject();
            env.put("os", "Android");
            env.put("osVersion", Build.VERSION.RELEASE);
            env.put("sdkVersion", "0.0.3");
            env.put("deviceProvider", Build.MANUFACTURER);
            env.put("app", ReportBuilder.getPackageName(mContext));
            env.put("appVersion", ReportBuilder.getAppVersion(mContext));
            env.put("deviceType", Build.MODEL);
            env.put("mccmnc", ReportBuilder.getSimOperator(mContext));
            env.put("token", orDefault(this.env.getAppKey(), ""));
            // The session id, not the deviceId field, fills deviceId in this report.
            env.put("deviceId", orDefault(this.env.getSessionId(), ""));
            jsonObject.put("env", env);
            JSONArray logs = new JSONArray();
            JSONObject json = new JSONObject();

            json.put("report_result", status ? 1 : 0);
            json.put("report_traffic", traffic);
            logs.put(json);
            jsonObject.put("logs", logs);
            array.put(jsonObject);
            Logger.debug("FLY_DEBUG", "populate network log" + array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // After a JSON error the partly filled array is still returned as text.
        return array.toString();
    }

    /**
     * Filled by the Gson converter; the -1 initializer is what a body without a status field
     * leaves in place.
     */
    static class UploadResponse {
        @SerializedName("status")
        int status = -1;
    }

    /**
     * Reads one long written by writeLastReportTime under a shared lock; any failure, a lock that
     * cannot be taken included, returns -1.
     */
    private long readLastReportTime() {
        long time = -1;
        try {
            File file = this.requestTimeFile;
            if (!file.exists()) {
                return -1;
            }
            FileInputStream fileIn = new FileInputStream(file);
            ObjectInputStream ois = new ObjectInputStream(fileIn);
            FileLock fileLock = fileIn.getChannel().tryLock(0, Long.MAX_VALUE, true);
            time = ois.readLong();
            fileLock.release();
            fileIn.close();
        } catch (Throwable e) {
            return -1;
        }
        return time;
    }

    /**
     * Recreates the file and writes the time as a serialized long under an exclusive lock, the
     * format readLastReportTime expects.
     */
    private void writeLastReportTime(long time) {
        File file = this.requestTimeFile;
        try {
            if (file.exists()) {
                file.delete();
            }
            // The kitefly cache directory may not exist yet on the first write.
            file.getParentFile().mkdirs();
            file.createNewFile();
            FileOutputStream fileOut = new FileOutputStream(file);
            ObjectOutputStream oos = new ObjectOutputStream(fileOut);
            FileLock fileLock = fileOut.getChannel().lock();
            oos.writeLong(time);
            oos.flush();
            fileLock.release();
            fileOut.close();
        } catch (Throwable e) {
            // On failure the file is deleted, so a half-written value reads as -1 instead of as a
            // wrong time.
            try {
                if (file != null && file.exists()) {
                    file.delete();
                }
            } catch (Exception ex) {
            }
        }
    }
}
