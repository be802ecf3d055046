/*
 * Android log helpers switched by LogConfig.isOpen(): d and w write under the tag "nvnetwork", and
 * log writes at info level under the caller's tag. Nothing is written while the switch is off.
 */
package com.dianping.nvnetwork.util;

import android.util.Log;

/**
 * 网络库调试日志，随网络日志开关
 */
public class Logger {

    public static void d(String msg) {
        if (com.dianping.util.LogConfig.isOpen()) {
            Log.d("nvnetwork", msg);
        }
    }

    public static void w(String msg) {
        if (com.dianping.util.LogConfig.isOpen()) {
            Log.w("nvnetwork", msg);
        }
    }

    public static void log(String tag, String msg) {
        if (com.dianping.util.LogConfig.isOpen()) {
            Log.i(tag, msg);
        }
    }
}
