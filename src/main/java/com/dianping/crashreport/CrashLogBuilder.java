/*
 * Turns a crash into a JSON record and a plain-text report. buildLog fills a JSON object with the
 * category, a random uuid, app and device fields, the crash time and the crash summary.
 * buildContent then flattens that object into key=value lines, appends the full crash text and the
 * LogContext version, and stores the result back into the same object under crashContent. Callers
 * must run buildLog before buildContent, since the text lists only what the object holds at that
 * point.
 */
package com.dianping.crashreport;

import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

import com.dianping.log.api.LogContext;
import com.dianping.logging.ErrorLogger;

/**
 * 将日志组装成json格式
 *
 */
public class CrashLogBuilder {

    public static final String TAG = CrashLogBuilder.class.getSimpleName();
    /**
     * Shared formatter built once with the default locale when the class loads; crashTime is the
     * device's local time in this pattern.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    public static JSONObject buildLog(int category, LogContext appInfo, String extraInfos, String crashContent) {

        // Fields go into the object returned by getExtra when it is non-null, otherwise into a new
        // one. If any put throws, the error is logged and the partly filled object is still
        // returned.
        JSONObject extras = appInfo.getExtra() == null ? new JSONObject() : appInfo.getExtra();
        try {

            extras.put("category", categoryOf(category));
            extras.put("uuid", UUID.randomUUID().toString());
            extras.put("appId", appInfo.getAppId());
            extras.put("debug", appInfo.isDebug());

            extras.put("crashTime", dateFormat.format(new Date(System.currentTimeMillis())));

            // os-version
            extras.put("platVersion", Build.VERSION.RELEASE);
            extras.put("os-build", Build.ID);

            // device-brand & device-model
            extras.put("deviceBrand", Build.BRAND);
            extras.put("deviceModel", Build.MODEL);
            extras.put("device-fingerprint", Build.FINGERPRINT);

            extras.put("platform", "android");

            extras.put("thread", extraInfos);
            extras.put("reason", crashContent);

        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.log(CrashLogBuilder.class, "------>" + e.getMessage());
        }

        return extras;
    }

    /**
     * Maps 3 to ANR and 2 to JNI; every other value, including 1 for Java crashes, becomes
     * THROWABLE.
     */
    private static String categoryOf(int category) {
        String type = "THROWABLE";// 给普通的Crash指定统一的type
        if (category == 3) {
            type = "ANR";
        } else if (category == 2) {
            type = "JNI";
        }
        return type;
    }

    /**
     * 异常信息详情
     */
    public static String buildContent(LogContext appInfo, JSONObject model, String data) {
        StringBuilder logBuilder = new StringBuilder("");
        String value = "";
        try {
            Iterator<String> keys = model.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Each entry becomes one line, for example category=ANR, in the iteration order of
                // the JSON keys.
                logBuilder.append(key + "=" + model.getString(key) + "\n");
            }
            logBuilder.append("\n").append("\n").append("\n").append(data).append("\n").append("\n")
                    .append("Url Schema history full:\n").append(appInfo.getVersion() + "\n");
            value = logBuilder.toString();

            // Storing the text in model means the object the caller later saves or sends carries
            // the full report as well.
            putContent(model, value);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return value;
    }

    public static void putContent(JSONObject model, String value) {
        try {
            model.put("crashContent", value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
