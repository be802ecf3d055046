/*
 * A singleton that writes each text to the Android log at info level under "nvnetwork", with no
 * on/off check of its own.
 */
package com.dianping.util;

import android.util.Log;

/**
 * 网络日志输出
 */
class LogWriter {
    private static final LogWriter INSTANCE = new LogWriter();

    static LogWriter getInstance() {
        return INSTANCE;
    }

    void write(String text) {
        Log.i("nvnetwork", text);
    }
}
