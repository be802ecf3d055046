/*
 * Runtime switches that depend on whether the app is debuggable.
 */
package com.sankuai.erp.platform;

import android.content.pm.ApplicationInfo;

/**
 * 应用运行配置
 */
public class AppConfig {

    /**
     * 可调试包（debuggable）即为 debug 环境
     */
    public static boolean isDebug() {
        // Returns false until AppContext has been set, so early callers see a non-debug
        // environment.
        return AppContext.getContext() != null
                && (AppContext.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * 仅 debug 环境允许明文 http
     */
    public static boolean isHttpAllowed() {
        return isDebug();
    }
}
