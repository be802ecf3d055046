/*
 * Uploads one crash report per call on a new background thread, gzip-compressing the text and
 * posting it with a shared OkHttp client. Success triggers the caller's callback except for ANR
 * (3). Failures and exceptions are only logged, with no retry.
 */
package com.dianping.crashreport;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.text.TextUtils;

import com.dianping.logging.util.Logger;
import com.dianping.util.GzipUtils;

/**
 * 负责crash信息的上传
 *
 */
public class CrashUploader {

    public static final String TAG = CrashUploader.class.getSimpleName();

    private static OkHttpClient httpClient = new OkHttpClient();

    public static void send(final int category, final String report, final UploadCallback uploadCallback) {
        // Null or empty reports are dropped without starting a thread.
        if (!TextUtils.isEmpty(report)) {
            Logger.debug(TAG, report);
            Thread thread = new Thread("send crash report") {
                @Override
                public void run() {
                    try {
                        RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), GzipUtils.compress(report, null));
                        Request request = new Request.Builder().url("http://crashlog.example/broker-service/crashlog")
                                .header("Accept-Encoding", "gzip").post(requestBody).build();
                        // execute blocks this worker thread. The response is closed before
                        // isSuccessful, which reads only the status code already received.
                        Response response = httpClient.newCall(request).execute();
                        response.close();
                        if (response.isSuccessful()) {
                            Logger.debug(TAG, "Crash report send success");
                            // ANR 不回调
                            if (category != 3 && uploadCallback != null) {
                                uploadCallback.onUploadSuccess();
                            }
                        } else {
                            Logger.error(TAG, "Failed to send crash report");
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, "Failed to send crash report " + e);
                    }
                }
            };
            thread.start();
        }

    }

    public interface UploadCallback {

        void onUploadSuccess();
    }

}
