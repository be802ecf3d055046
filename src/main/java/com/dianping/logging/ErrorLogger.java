/*
 * Passes SDK error messages to LogUtils.logMessage, tagged with the simple name of the reporting
 * class.
 */
package com.dianping.logging;

import com.dianping.log.LogUtils;

/**
 * SDK 内部错误日志，受日志开关控制
 */
public class ErrorLogger {

    public static void log(Class<?> source, String message) {
        LogUtils.logMessage(source.getSimpleName(), message);
    }
}
