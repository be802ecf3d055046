/*
 * A static facade that passes every call unchanged to one shared LogBackend, so callers never
 * touch android.util.Log themselves.
 */
package com.sankuai.erp.device.log;

public class Logger {
    /**
     * Created once when the class loads and never reassigned in this class, so every call goes to
     * AndroidLogBackend.
     */
    private static LogBackend backend = new AndroidLogBackend();

    public static void info(String tag, String message) {
        backend.info(tag, message);
    }

    public static void debug(String tag, String message) {
        backend.debug(tag, message);
    }

    public static void caution(String tag, String message) {
        backend.caution(tag, message);
    }

    public static void warn(String tag, String message, Throwable throwable) {
        backend.warn(tag, message, throwable);
    }

    public static void warning(String tag, String message) {
        backend.warning(tag, message);
    }

    public static void error(String tag, String message, Throwable throwable) {
        backend.error(tag, message, throwable);
    }
}
