package com.dianping.log;

import android.app.Application;
import android.content.Context;

import com.dianping.log.internal.ConfigFetcher;
import com.dianping.log.internal.ConfigPrefs;

/**
 * 日志开关配置：启动时拉取远程配置并保存，按类型回答开关；首次结果到达前所有类型都算打开
 */
public class LogConfigHolder {
    /**
     * Created eagerly at class load, so getInstance never returns null and needs no lock.
     */
    private static final LogConfigHolder INSTANCE = new LogConfigHolder();
    private volatile Context applicationContext;
    private volatile LogConfig config;

    public static LogConfigHolder getInstance() {
        return INSTANCE;
    }

    public void init(Application application, LogConfig config) {
        this.applicationContext = application.getApplicationContext();
        this.config = config;
        ConfigFetcher.fetchConfig(config, null);
    }

    /**
     * A monitor's own config: it fetches the same switches when nothing has set them up yet.
     */
    public void register(Context context, LogConfig config) {
        // Only the first call that sets a context starts a fetch, so register does nothing after
        // init. register never stores the config, so isEnabled() stays false unless init ran.
        if (applicationContext == null) {
            applicationContext = context.getApplicationContext();
            ConfigFetcher.fetchConfig(config, null);
        }
    }

    /** Whether the SDK's own error logging is on. */
    public boolean isEnabled() {
        return config != null && config.isEnabled();
    }

    /** The switch of a log type (see {@link LogTypes}); on until the config says otherwise. */
    public boolean isEnabled(String type) {
        // A type with no stored value counts as on.
        return ConfigPrefs.getBoolean(type, true);
    }

    /** The sample-rate config fetched last, or null. */
    public String getConfig() {
        return ConfigPrefs.getString("sample_config_key");
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
