package com.dianping.util;

public class Logger {
    public static void write2(String str) {
        // Bypasses the isOpen flag in LogConfig; the text is written unconditionally.
        LogWriter.getInstance().write(str);
    }

}
