/*
 * Fetches a JSON config on a dedicated handler thread right after start, then every 30 minutes. It
 * reads the report flag from the config and pushes it into ReportStrategy. Between fetches,
 * isEnabled returns the last value read, and true until a fetch says otherwise.
 */
package com.meituan.android.common.statistics.config;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.meituan.android.common.statistics.strategy.ReportStrategy;
import com.meituan.android.common.statistics.util.StatLogger;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 定时拉取统计配置；其中的上报开关默认打开，只有配置服务明确关闭时才关闭
 */
public class PeriodicTask {

    static final String CONFIG_URL = "http://stat-config.example/api/config";
    /**
     * 30 × 60 × 1000 = 1,800,000 ms.
     */
    private static final long PERIOD_MILLIS = 30 * 60 * 1000L;

    private final Context context;
    /**
     * Volatile because it is written on the handler thread and read by any caller.
     */
    private volatile boolean enabled = true;
    private Handler handler;

    public PeriodicTask(Context context) {
        this.context = context;
    }

    public synchronized void start() {
        // A second start is ignored, so there is only ever one thread and one fetch chain.
        if (handler != null) {
            return;
        }
        HandlerThread thread = new HandlerThread("statistics.config");
        thread.start();
        handler = new Handler(thread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                fetch();
                // Rescheduled after the fetch finishes, so the gap is 30 minutes plus the fetch
                // time; a failed fetch does not end the chain, because fetch catches its
                // exceptions.
                handler.postDelayed(this, PERIOD_MILLIS);
            }
        });
    }

    public boolean isEnabled() {
        return enabled;
    }

    private void fetch() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(CONFIG_URL + "?app=" + context.getPackageName())
                    .openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != 200) {
                // A status other than 200 leaves enabled unchanged.
                return;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    body.write(buffer, 0, n);
                }
            }
            // A missing report key yields true; a body that is not a JSON object throws, is logged
            // below, and leaves the old value.
            enabled = new JSONObject(body.toString("UTF-8")).optBoolean("report", true);
            ReportStrategy.setReportEnabled(enabled);
        } catch (Exception e) {
            // Timeouts (15 s connect, 15 s read), I/O errors and JSON errors all end here.
            StatLogger.logException("statistics", "config fetch failed: " + e.getMessage(), e);
        }
    }
}
