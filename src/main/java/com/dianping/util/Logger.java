package com.dianping.util;

public class Logger {
    public static void write(String str) {
        // Bypasses the isOpen flag in LogConfig; the text is written unconditionally.
        LogWriter.getInstance().write(str);
    }

    /** Written only while LogConfig is open. */
    public static void w(String str) {
        if (LogConfig.isOpen()) {
            LogWriter.getInstance().write(str);
        }
    }

}
