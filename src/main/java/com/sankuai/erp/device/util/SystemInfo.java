/*
 * Uses reflection on hidden Android platform classes to get the application context and to read
 * system properties. Both methods catch any exception, log it under the tag "Serial" through
 * Logger, and return null instead of throwing.
 */
package com.sankuai.erp.device.util;

import android.app.Application;
import android.content.Context;

import com.sankuai.erp.device.log.Logger;

import java.lang.reflect.Method;

/**
 * 获取系统信息
 */
public class SystemInfo {
    public static Context getAndroidContext() {
        Application application = null;
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            // currentActivityThread is static, hence the null receiver. The object it returns is
            // then the receiver for getApplication.
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null, (Object[]) null);
            application = (Application) activityThreadClass.getMethod("getApplication").invoke(activityThread, (Object[]) null);
        } catch (Exception ex) {
            Logger.error("Serial", "getAndroidContext exception", ex);
        }
        // Null if the reflection failed or no Application was returned.
        return application == null ? null : application.getApplicationContext();
    }

    public static String getSystemProperty(String key, String defValue) {
        String ret = null;
        try {
            Class<?> clsGet = Class.forName("android.os.SystemProperties");
            Method methodGet = clsGet.getMethod("get", String.class, String.class);
            ret = (String) methodGet.invoke(null, key, defValue);
        } catch (Exception ex) {
            Logger.error("Serial", "getSystemProperty exception", ex);
        }
        // On failure this is null rather than defValue, so callers must handle null even when they
        // pass a default.
        return ret;
    }
}
