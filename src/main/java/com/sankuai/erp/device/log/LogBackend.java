/*
 * A log sink with six methods. Only warn and error also take a Throwable.
 */
package com.sankuai.erp.device.log;

public interface LogBackend {
    void info(String tag, String message);

    void warn(String tag, String message, Throwable throwable);

    void warning(String tag, String message);

    void error(String tag, String message, Throwable throwable);

    void debug(String tag, String message);

    void caution(String tag, String message);
}
