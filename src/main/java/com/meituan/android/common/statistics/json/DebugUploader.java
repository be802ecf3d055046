/*
 * Posts one event as a JSON body to the debug endpoint, opening a new HTTP connection on each
 * call. There is one shared instance, reached through getInstance. The enabled flag is volatile,
 * so isEnabled on any thread sees the latest write. upload itself never consults the flag. Any
 * failure while connecting, writing or reading is logged and swallowed.
 */
package com.meituan.android.common.statistics.json;

import com.meituan.android.common.statistics.util.StatLogger;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 调试时把每条事件实时发到调试服务
 */
public class DebugUploader {
    static final String DEBUG_URL = "http://stat-debug.example/api/debug";
    private static final DebugUploader INSTANCE = new DebugUploader();
    private volatile boolean enabled;

    public static DebugUploader getInstance() {
        return INSTANCE;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void upload(JSONObject event) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(DEBUG_URL).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(event.toString().getBytes("UTF-8"));
            }
            // Reading the response code waits for the server to answer. Its value is then ignored,
            // so only exceptions ever reach the log.
            connection.getResponseCode();
        } catch (Exception e) {
            StatLogger.logException("statistics", "debug upload failed: " + e.getMessage(), e);
        }
    }
}
