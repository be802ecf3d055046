/*
 * Lazily creates one shared AsyncReportSink with double-checked locking on a volatile field.
 */
package com.meituan.android.common.performance.sink;

/**
 * 获取默认的接收Sink
 *
 * */

public class ReportSinkFactory {

    private static volatile ReportSink instance;


    /**
     * Returns the singleton instance of the {@code ReportSink}.
     */
    public static ReportSink getInstance() {
        // volatile ensures a thread that reads a non-null instance sees a fully constructed sink.
        if (instance == null) {
            synchronized (ReportSinkFactory.class) {
                if (instance == null) {
                    instance = new AsyncReportSink();
                }
            }
        }
        return instance;
    }
}
