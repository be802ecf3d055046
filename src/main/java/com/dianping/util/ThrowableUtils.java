/*
 * Renders a throwable's stack trace, with causes as printStackTrace prints them, into a String.
 */
package com.dianping.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常堆栈
 */
public class ThrowableUtils {

    public static String getStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        // A null throwable throws NullPointerException here.
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
