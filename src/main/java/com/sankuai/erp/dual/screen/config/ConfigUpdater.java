/*
 * Updating config consists only of asking UpdateChecker for a newer app version.
 */
package com.sankuai.erp.dual.screen.config;

import com.sankuai.erp.dual.screen.update.UpdateChecker;

/**
 * 配置更新：检查应用新版本
 */
public class ConfigUpdater {

    public static void update() {
        UpdateChecker.checkUpdate();
    }
}
