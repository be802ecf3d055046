/*
 * Static wrappers that send debug and error messages to Android's Log under a tag the caller
 * gives.
 */
package com.dianping.logging.util;

import android.util.Log;

/**
 * 调试日志
 */
public class Logger {

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
