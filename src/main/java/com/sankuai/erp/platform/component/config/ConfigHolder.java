/*
 * Keeps one BaseMonitor configuration in a lazily created, process-wide ConfigHolder; only the
 * first init call stores its config.
 */
package com.sankuai.erp.platform.component.config;

import com.dianping.cache.BaseMonitor;

/**
 * Description : 自定义配置的holder信息
 */
public class ConfigHolder {

    private static ConfigHolder instance;
    private BaseMonitor config;

    /**
     * 禁止直接通过new方法新建
     */
    private ConfigHolder(BaseMonitor config) {
        this.config = config;
    }

    public static void init(BaseMonitor config){

        // Double-checked lock: later init calls, even with a different config, leave the first
        // instance in place.
        if (instance == null) {
            synchronized (ConfigHolder.class) {
                if (instance == null) {
                    instance = new ConfigHolder(config);
                }
            }
        }
    }
}
