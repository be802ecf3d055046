/*
 * Sets up logging, crash reporting and monitor-backed configuration at application start, and
 * skips all three in debug mode. initSdk runs them in a fixed order: first the log config, then
 * the crash reporter with its throttle policy and, when that policy allows it, a crash handler,
 * then the config holder built on a monitor. The log config, the crash context and the monitor all
 * draw their union id from AppInfo. The number 80 is the app id for log and crash context and is
 * also passed to the monitor.
 */
package com.sankuai.erp.dual.screen.update;

import android.app.Application;
import android.os.Looper;

import com.dianping.cache.BaseMonitor;
import com.dianping.crashreport.CrashReporter;
import com.dianping.crashreport.ReportPolicy;
import com.dianping.crashreport.ReportThrottle;
import com.dianping.log.api.LogContext;
import com.dianping.crash.CrashHandler;
import com.dianping.log.LogConfig;
import com.dianping.log.LogConfigHolder;
import com.dianping.log.internal.AppUtils;
import com.dianping.threadhandler.CrashListener;
import com.sankuai.erp.platform.AppConfig;
import com.sankuai.erp.platform.AppInfo;
import com.sankuai.erp.platform.component.config.ConfigHolder;
import com.sankuai.erp.dual.screen.prefs.ScreenPrefs;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkInitializer {
    public static void initSdk(Application application, boolean debug) {
        // With debug true nothing is set up, so no logs, crash reports or monitor config are
        // produced.
        if (debug) {
            return;
        }

        setupLog(application);

        setupCat(application);

        setupMcs(application);
    }

    private static void setupLog(final Application application) {
        LogConfigHolder.getInstance().init(application, new LogConfig() {
            @Override
            public String getAppId() {
                return String.valueOf(80);
            }

            @Override
            public String getUnionId() {
                return AppInfo.getUnionId();
            }

            @Override
            public boolean isEnabled() {
                // The log config always reports itself disabled, whatever the build type.
                return false;
            }
        });
    }

    private static void setupCat(Application application) {
        // The same policy object goes to the reporter and is then queried, so its answer for 1
        // decides whether the crash handler is installed. The value 1 is also the type passed to
        // report() below.
        ReportPolicy reportPolicy = new ReportThrottle();
        CrashReporter.init(application,
                new ExtraInfoProvider(),
                reportPolicy);
        if (reportPolicy.isEnabled(1)) {
            new CrashHandler().init(application,
                    new CrashHandler.CrashInterceptor() {
                        @Override
                        public boolean shouldIntercept() {
                            // Only crashes on the main looper of the main process are intercepted.
                            // Those on other threads or processes are not.
                            return AppUtils.isMainProcess(application) && Looper.myLooper() == Looper.getMainLooper();
                        }
                    },
                    new CrashListener() {
                        @Override
                        public void onCrash(Thread t, String message) {
                            // Forwards the crash message with the crashing thread's name.
                            CrashReporter.report(1, message, t.getName());
                        }
                    });
        }
    }

    private static void setupMcs(Application application) {
        ConfigHolder.init(new BaseMonitor(application, 80) {
            @Override
            protected String computeUnionId() {
                return AppInfo.getUnionId();
            }
        });
    }

    private static class ExtraInfoProvider implements LogContext {

        @Override
        public String getAppId() {
            return String.valueOf(80);
        }

        @Override
        public String getVersion() {
            // No version is reported in the crash context.
            return null;
        }

        @Override
        public boolean isDebug() {
            return AppConfig.isDebug();
        }

        @Override
        public JSONObject getExtra() {
            // A new object is built on each call, so it holds the current poiId, tenantId and uuid
            // values.
            JSONObject extraInfo = new JSONObject();
            try {
                extraInfo.put("poiId", ScreenPrefs.getPoiId());
                extraInfo.put("tenantId", ScreenPrefs.getTenantId());
                extraInfo.put("uuid", AppInfo.uuid);
            } catch (JSONException e) {
                // ignored
            }
            return extraInfo;
        }
    }
}
