/*
 * Sets up the dual-screen app in onCreate: it records the instance and the global context, fills
 * AppInfo, configures file logging and a log printer, then starts statistics and the SDK. The
 * order matters because AppConfig.isDebug reads AppContext, so AppContext has to be set before the
 * printer's debug check and the SdkInitializer call run.
 */
package com.sankuai.erp.dual.screen;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import com.sankuai.erp.dual.screen.update.SdkInitializer;
import com.sankuai.erp.dual.screen.update.StatisticsInitializer;
import com.sankuai.erp.platform.AppConfig;
import com.sankuai.erp.platform.AppContext;
import com.sankuai.erp.platform.AppInfo;
import com.sankuai.erp.platform.component.logging.LogMonitor;
import com.sankuai.erp.platform.component.logging.Logger;

/**
 * 双屏应用入口：设置全局 Context、应用信息与日志输出
 */
public class DualScreenApplication extends Application {

    private static final String CHANNEL = "dualscreen";

    private static DualScreenApplication instance;

    public static DualScreenApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        // Throws NullPointerException if called before onCreate has set instance.
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppContext.setContext(this);
        AppInfo.channel = CHANNEL;
        // AppInfo.uuid becomes an empty string when no uuid preference has been stored.
        AppInfo.uuid = PreferenceManager.getDefaultSharedPreferences(this).getString("uuid", "");
        LogMonitor.configure("logs", "erp", "dualscreen", 30);
        // The printer forwards messages to LogMonitor, and logcat output is enabled only for
        // debuggable builds.
        Logger.addPrinter(new Logger.ConfigurablePrinter() {
            @Override
            public boolean isLogcatEnabled() {
                return AppConfig.isDebug();
            }

            @Override
            public int getLevel() {
                return 2;
            }

            @Override
            public void write(String tag, String msg) {
                LogMonitor.log(tag, msg);
            }
        });
        StatisticsInitializer.initStatistics(this);
        SdkInitializer.initSdk(this, AppConfig.isDebug());
    }
}
