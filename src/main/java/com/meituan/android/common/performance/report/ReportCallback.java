/*
 * Receives the status field that ReportSender parsed from an upload response.
 */
package com.meituan.android.common.performance.report;

public interface ReportCallback {
    void onResult(int status);
}
