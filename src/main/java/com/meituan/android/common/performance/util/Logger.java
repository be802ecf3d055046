/*
 * Thin wrappers over android.util.Log: debug goes to Log.d, and both error overloads go to Log.e,
 * with or without a throwable.
 */
package com.meituan.android.common.performance.util;

import android.util.Log;

/**
 * 性能监控日志
 */
public class Logger {

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
