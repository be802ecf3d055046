/*
 * Thin wrappers over android.util.Log that write at error level, each only while LogConfigHolder's
 * config reports enabled; exceptions and errors are logged with their full stack trace.
 */
package com.dianping.log;

import android.util.Log;

/**
 * A simple encapsulation of logger
 */
public class LogUtils {


    public static void logMessage(String tag, String msg) {
        if(LogConfigHolder.getInstance().isEnabled()) {
            Log.e(tag, msg);
        }
    }

    public static void logException(String tag, Exception exception) {
        if(LogConfigHolder.getInstance().isEnabled()) {
            Log.e(tag, Log.getStackTraceString(exception));
        }
    }

    public static void logError(String tag, Error error) {
        if(LogConfigHolder.getInstance().isEnabled()) {
            Log.e(tag, Log.getStackTraceString(error));
        }
    }

}
