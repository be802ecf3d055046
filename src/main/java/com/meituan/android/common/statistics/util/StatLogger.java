/*
 * Thin wrappers that write error-level messages, with or without a throwable, to the Android log.
 */
package com.meituan.android.common.statistics.util;

import android.util.Log;

/**
 * 统计 SDK 日志
 */
public class StatLogger {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void logException(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }
}
