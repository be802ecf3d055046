/*
 * Turns log events into the JSON payloads the report endpoint takes, attaching an env block built
 * from build properties, the package manager, the SIM operator, the app key and the device id.
 * buildLogObjects makes one object per event with env embedded as text, buildReportJson puts all
 * events under one shared env, and batchByEnv turns cached logs grouped by env text into payloads
 * of at most ten logs. getCategory picks the category for the latter two, forcing the test
 * category whenever Config.isTestEnv is set. setDeviceId may change the device id between builds,
 * since the field is read each time a payload is made.
 */
package com.meituan.android.common.kitefly;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 1.构造日志内容
 * 2.构造缓存日志的上报内容
 * 3.构造上报接口请求
 */
class ReportBuilder {

    private final Context context;
    private final AppEnv env;
    /**
     * Written to env as deviceId, as an empty string when null or empty.
     */
    private String deviceId;
    private String category;

    void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * A null or empty category falls back to the default chosen in getCategory.
     */
    ReportBuilder(Context context, AppEnv env, String deviceId, String category) {
        this.context = context;
        this.env = env;
        this.deviceId = deviceId;
        this.category = category;
    }

    /**
     * 日志内容
     */
    List<JSONObject> buildLogObjects(List<LogEvent> logs) {
        // Each event always yields one object in the result, in input order; a failure inside the
        // try leaves that object partly filled instead of dropping it.
        List<JSONObject> jsonLogs = new ArrayList<>();
        for (LogEvent event : logs) {
            JSONObject logObj = new JSONObject();
            try {
                JSONObject tags = new JSONObject();
                // Content goes under the tag key log; an extra with that same key, put later,
                // replaces it.
                if (!TextUtils.isEmpty(event.content)) {
                    tags.put("log", event.content);
                }
                if (event.extras != null) {
                    Map<String, Object> tagMap = event.extras;
                    for (Map.Entry<String, Object> entry : tagMap.entrySet()) {
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        // Extras with null or empty keys or null values are skipped, so
                        // JSONObject.put never sees a null key.
                        if (key == null || key.length() == 0 || value == null) {
                            continue;
                        }
                        tags.put(entry.getKey(), entry.getValue());
                    }
                }
                logObj.put("tags", tags);
                logObj.put("type", event.type);
                // A zero or negative timestamp is replaced by the current time.
                if (event.timestamp <= 0) {
                    putTimestamp(logObj, System.currentTimeMillis());
                } else {
                    putTimestamp(logObj, event.timestamp);
                }
                // A null env or empty app key throws here and the catch below swallows it, so the
                // object keeps only tags, type and ts.
                if (env == null || TextUtils.isEmpty(env.getAppKey())) {
                    throw new IllegalStateException("env's token must be not empty.");
                }
                Map<String, String> envMap = new LinkedHashMap<>();
                // 测试环境下os上报为android_babel_test
                if (Config.isTestEnv) {
                    envMap.put("os", "android_babel_test");
                } else {
                    envMap.put("os", "Android");
                }
                envMap.put("osVersion", Build.VERSION.RELEASE);
                envMap.put("sdkVersion", "0.0.3");
                envMap.put("deviceProvider", Build.MANUFACTURER);
                envMap.put("app", getPackageName(context));
                envMap.put("appVersion", getAppVersion(context));
                envMap.put("deviceType", Build.MODEL);
                envMap.put("mccmnc", getSimOperator(context));
                envMap.put("token", valueOrDefault(env.getAppKey(), ""));
                envMap.put("deviceId", valueOrDefault(deviceId, ""));
                JSONObject envObject = new JSONObject(envMap);
                // Env is stored as JSON text, not as a nested object as in buildReportJson.
                logObj.put("env", envObject.toString());
                logObj.put("level", event.level);
            } catch (Throwable e) {//添加时避免一条源日志数据异常而影响其他日志的继续
            }
            jsonLogs.add(logObj);
        }
        return jsonLogs;
    }

    /**
     * For example, a production build with a configured category uses it as is, one without a
     * category gets fe_perf_report, and any test build gets fe_perf_report_test.
     */
    private String getCategory() {
        String category;
        if (!TextUtils.isEmpty(this.category)) {
            if (Config.isTestEnv) {
                category = "fe_perf_report_test";
            } else {
                category = this.category;
            }
        } else {
            category = Config.isTestEnv ? "fe_perf_report_test" : "fe_perf_report";
        }
        return category;
    }

    /**
     * Each key must be the JSON object text of an env and each cached log's tags must be JSON
     * object text; a parse failure anywhere returns an empty map, dropping batches already built.
     */
    Map<String, List<CachedLog>> batchByEnv(Map<String, List<CachedLog>> reportLogs) {
        try {
            Map<String, List<CachedLog>> batchCache = new HashMap<>();
            for (Map.Entry<String, List<CachedLog>> entry : reportLogs.entrySet()) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("category", getCategory());
                jsonObject.put("category_type", "fe_perf");
                JSONObject env = new JSONObject(entry.getKey());
                // Each env gets reportVersion, the app version at the time the batch is built.
                env.put("reportVersion", getAppVersion(context));
                jsonObject.put("env", env);
                List<CachedLog> logCaches = entry.getValue();
                int total = logCaches.size();
                // With 23 logs the batches cover indexes 0 to 10, 10 to 20 and 20 to 23.
                for (int j = 0; j < total; ) {
                    JSONArray array = new JSONArray();
                    JSONArray logs = new JSONArray();
                    // 每批最多10条
                    int batchLimit = j + 10;
                    int batchEnd;
                    if (batchLimit > total) {
                        batchEnd = total;
                    } else {
                        batchEnd = batchLimit;
                    }
                    for (int index = j; index < batchEnd; index++) {
                        CachedLog event = logCaches.get(index);
                        JSONObject log = new JSONObject();
                        JSONObject tags = new JSONObject(event.tags);
                        log.put("tags", tags);
                        log.put("type", event.type);
                        // The cached timestamp is written as stored, without the division by 1000
                        // that putTimestamp applies.
                        log.put("ts", event.timestamp + "");
                        logs.put(log);
                    }
                    j += 10;
                    // The same jsonObject is reused for every batch, but its logs are replaced and
                    // the text is taken right away, so each payload holds only its own batch.
                    jsonObject.put("logs", logs);
                    array.put(jsonObject);
                    Logger.debug("FLY_DEBUG", "populate cache log" + array);
                    // The key is the payload text and the value the cached logs it covers; after j
                    // += 10, j - 10 is the batch start again. The values are subList views of the
                    // caller's lists, so those lists must not be structurally changed while the
                    // result is in use.
                    batchCache.put(array.toString(), entry.getValue().subList(j - 10, batchEnd));
                }
            }
            return batchCache;
        } catch (Throwable t) {
            return new HashMap<>();
        }
    }

    /**
     * 构造http请求日志
     *
     * @param reportLogs 日志列表
     * @return json数组
     */
    String buildReportJson(List<LogEvent> reportLogs) {
        // A missing app key throws IllegalStateException out of this method, since only
        // JSONException is caught; logs here carry no level and no per-log env.
        JSONArray array = null;
        try {
            array = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("category", getCategory());
            jsonObject.put("category_type", "fe_perf");
            if (env == null || TextUtils.isEmpty(env.getAppKey())) {
                throw new IllegalStateException("env's token must be not empty.");
            }

            JSONObject env = new JSONObject();
            if (Config.isTestEnv) {
                env.put("os", "android_babel_test");
            } else {
                env.put("os", "Android");
            }
            env.put("osVersion", Build.VERSION.RELEASE);
            env.put("sdkVersion", "0.0.3");
            env.put("deviceProvider", Build.MANUFACTURER);
            env.put("app", getPackageName(context));
            env.put("appVersion", getAppVersion(context));
            env.put("deviceType", Build.MODEL);
            env.put("mccmnc", getSimOperator(context));
            env.put("token", valueOrDefault(this.env.getAppKey(), ""));
            env.put("deviceId", valueOrDefault(deviceId, ""));
            jsonObject.put("env", env);
            JSONArray logs = new JSONArray();
            // Tags and ts follow the same rules as in buildLogObjects.
            for (LogEvent event : reportLogs) {
                JSONObject tags = new JSONObject();
                if (!TextUtils.isEmpty(event.content)) {
                    tags.put("log", event.content);
                }
                if (event.extras != null) {
                    Map<String, Object> tagMap = event.extras;
                    for (Map.Entry<String, Object> entry : tagMap.entrySet()) {
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        if (key == null || key.length() == 0 || value == null) {
                            continue;
                        }
                        tags.put(entry.getKey(), entry.getValue());
                    }
                }
                JSONObject log = new JSONObject();
                log.put("tags", tags);
                log.put("type", event.type);
                if (event.timestamp <= 0) {
                    putTimestamp(log, System.currentTimeMillis());
                } else {
                    putTimestamp(log, event.timestamp);
                }
                logs.put(log);
            }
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
     * Converts milliseconds to whole seconds by integer division and stores them as a string; for
     * example, 5999 becomes "5".
     */
    private void putTimestamp(JSONObject json, long value) {
        try {
            //server accept timestamp in 's'
            json.put("ts", (value / 1000) + "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取json value
     *
     * @param value    值
     * @param defValue 默认值
     * @return 如果value为空(null或空字符串)，则返回默认值
     */
    static String valueOrDefault(String value, String defValue) {
        return TextUtils.isEmpty(value) ? defValue : value;
    }

    /**
     * 获取App版本
     */
    static String getAppVersion(Context context) {
        // Any exception, such as a null context or a package lookup failure, leaves the empty
        // string.
        String ver = "";
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            ver = info.versionName;
        } catch (Exception ex) {

        }
        return ver;
    }

    /***
     * 获取PackageName
     */
    static String getPackageName(Context context) {
        // A null context or any exception gives the empty string.
        String packageName = "";
        try {
            if (context != null) {
                packageName = context.getApplicationContext().getPackageName();
            }
        } catch (Exception ex) {

        }
        return packageName;
    }

    /**
     * 获取运营商
     *
     * @param context 上下文
     * @return 运营商
     */
    static String getSimOperator(Context context) {
        String op = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // An empty operator, a missing telephony service or any exception gives the empty
            // string.
            op = TextUtils.isEmpty(tm.getSimOperator()) ? "" : tm.getSimOperator();
        } catch (Exception e) {
        }
        return op;
    }

}
