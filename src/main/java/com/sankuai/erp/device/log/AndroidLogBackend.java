/*
 * Sends each LogBackend call to android.util.Log at the matching level. caution, warning and warn
 * all log as warnings, and only warn passes a throwable.
 */
package com.sankuai.erp.device.log;

import android.util.Log;

/**
 * Android log后台
 */
public class AndroidLogBackend implements LogBackend {

    @Override
    public void info(String tag, String message) {
        Log.i(tag, message);
    }

    @Override
    public void debug(String tag, String message) {
        Log.d(tag, message);
    }

    @Override
    public void caution(String tag, String message) {
        // caution and warning produce the same warning entry, so the log output cannot tell them
        // apart.
        Log.w(tag, message);
    }

    @Override
    public void warn(String tag, String message, Throwable throwable) {
        Log.w(tag, message, throwable);
    }

    @Override
    public void warning(String tag, String message) {
        Log.w(tag, message);
    }

    @Override
    public void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
