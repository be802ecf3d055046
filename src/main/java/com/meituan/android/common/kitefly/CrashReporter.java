/*
 * Reports caught exceptions as catchexception log events through a separate Config built without
 * remote settings, so it always uses the fixed defaults. One lazily created instance is shared,
 * and the context and AppEnv from the first getInstance call are the ones kept; arguments to later
 * calls are ignored.
 */
package com.meituan.android.common.kitefly;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

class CrashReporter {
    private final Config reporter;

    private static CrashReporter instance;

    static CrashReporter getInstance(Context context, final AppEnv appEnv) {
        synchronized (CrashReporter.class) {
            if (instance == null) {
                instance = new CrashReporter(context, appEnv);
            }
            return instance;
        }
    }

    /**
     * Its AppEnv uses a fixed app key and log type, and takes the session id from the wrapped
     * AppEnv, or a fixed fallback when that is null.
     */
    private CrashReporter(Context context, final AppEnv appEnv) {
        Config.LogReporterBuilder builder = new Config.LogReporterBuilder(context);
        builder.setEnvTracker(new AppEnv() {
            @Override
            public String getAppKey() {
                return "YOUR_APP_KEY";
            }

            @Override
            public String getSessionId() {
                return appEnv != null ? appEnv.getSessionId() : "babel crash";
            }

            @Override
            public String getLogType() {
                return "catchexception";
            }
        });
        reporter = builder.build();
    }

    /**
     * Sends the stack trace as the event content with fixed extras; the result is ignored and any
     * exception is swallowed, so reporting never throws.
     */
    void reportCrash(Throwable throwable) {
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);

            throwable.printStackTrace(pw);
            LogEvent.LogEntryBuilder logBuilder = new LogEvent.LogEntryBuilder();
            logBuilder.setType("catchexception");
            logBuilder.setTimestamp(System.currentTimeMillis());
            logBuilder.setContent(sw.toString());
            Map<String, Object> extras = new HashMap<>();
            extras.put("c_activity_name", "babel crash");
            extras.put("crashVersion", "0.0.3");
            logBuilder.setExtras(extras);
            reporter.report(logBuilder.build(), new Config.ReportCallback() {
                @Override
                public void onResult(boolean result) {

                }
            });
        } catch (Throwable e) {

        }
    }
}
