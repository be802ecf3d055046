/*
 * Helpers for the kitefly logging library. They build a reporter config scoped to the
 * meituan-update project, wrap a parameter map into a log event of that type, and assemble that
 * map from channel and version values.
 */
package com.meituan.android.uptodate.util;

import android.content.Context;

import com.meituan.android.common.kitefly.AppEnv;
import com.meituan.android.common.kitefly.Config;
import com.meituan.android.common.kitefly.FeatureGate;
import com.meituan.android.common.kitefly.LogEvent;

import java.util.HashMap;
import java.util.Map;

public class KiteflyHelper {

    public static Config createReporter(Context context, final String channel){
        Config.LogReporterBuilder builder = new Config.LogReporterBuilder(context);
        builder.setConfig(new FeatureGate() {
            @Override
            public boolean isEnabled(String projectName, int logLevel) {
                // Only logs from project meituan-update at level 1 or higher pass; every other
                // project is dropped.
                return "meituan-update".equals(projectName) && logLevel >= 1;
            }
        }).setEnvTracker(new AppEnv() {
            @Override
            public String getAppKey() {
                return "YOUR_APP_KEY";
            }

            @Override
            public String getSessionId() {
                // The channel given to createReporter is reported as the session id.
                return channel;
            }

            @Override
            public String getLogType() {
                return "meituan-update";
            }
        }).setDebug(true);
        return builder.build();
    }

    public static LogEvent createReportRequest(Map<String, Object> params){
        LogEvent.LogEntryBuilder builder = new LogEvent.LogEntryBuilder();
        HashMap<String,Object> p = new HashMap<>();
        // Copying into a fresh map means a null argument gives empty extras.
        if (params != null) {
            p.putAll(params);
        }
        return builder.setType("meituan-update").setExtras(p).build();
    }

    public static Map<String, Object> buildReportParams(String channel, int versionCode, String versionName){
        HashMap<String, Object> params = new HashMap<>();
        // versionCode is stored under type, channel under cause, and versionName under reportType.
        params.put("type", versionCode);
        params.put("cause", channel);
        params.put("reportType", versionName);
        return params;
    }
}
