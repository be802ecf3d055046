/*
 * Static holder of the application context for code that has no Context of its own.
 */
package com.sankuai.erp.platform;

import android.content.Context;

/**
 * 全局 Context，由 Application 启动时设置
 */
public class AppContext {

    private static Context context;

    public static void setContext(Context context) {
        // Stores the application context rather than the passed one, so a passed Activity is not
        // kept alive.
        AppContext.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
