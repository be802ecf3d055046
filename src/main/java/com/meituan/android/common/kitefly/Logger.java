/*
 * Writes debug and info messages to the Android log only when Config.isTestEnv is set and the tag
 * is loggable at that level; otherwise returns -1.
 */
package com.meituan.android.common.kitefly;

import android.util.Log;

/**
 * 调试日志输出，仅在测试环境且tag可输出时生效
 */
class Logger {
    static int debug(String tag, String msg) {
        if (Log.isLoggable(tag, Log.DEBUG) && Config.isTestEnv) {
            return Log.d(tag, msg);
        }
        return -1;
    }

    static int info(String tag, String msg) {
        if (Log.isLoggable(tag, Log.INFO) && Config.isTestEnv) {
            return Log.i(tag, msg);
        }
        return -1;
    }
}
