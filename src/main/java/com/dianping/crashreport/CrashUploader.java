package com.dianping.crashreport;

import a.aa;
import a.u;
import a.w;
import a.z;

import android.text.TextUtils;

import com.dianping.logging.util.Logger;
import com.dianping.util2.GzipUtils;

/**
 * 负责crash信息的上传
 *
 */
public class CrashUploader {

    public static final String TAG = CrashUploader.class.getSimpleName();

    private static w httpClient = new w();

    /**
     * A null or empty report sends nothing and never calls back. Each call starts its own thread,
     * so send returns before the upload ends, and the callback runs on that thread.
     */
    public static void send(final int category, final String report, final UploadCallback uploadCallback) {
        if (!TextUtils.isEmpty(report)) {
            Logger.debug(TAG, report);
            Thread thread = new Thread("send crash report") {
                @Override
                public void run() {
                    try {
                        // The body is the report compressed by GzipUtils.
                        aa requestBody = aa.create(u.ds("multipart/form-data"), GzipUtils.compress(report, null));
                        z request = new z.a_2().du("http://crashlog.example/broker-service/crashlog")
                                .V("Accept-Encoding", "gzip").a(requestBody).Hq();
                        if (httpClient.a(request).Gu().isSuccessful()) {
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
