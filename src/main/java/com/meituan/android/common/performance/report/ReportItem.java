/*
 * Describes a reportable unit that exposes its destination and payload and can send itself.
 */
package com.meituan.android.common.performance.report;

public interface ReportItem {
    String getKey();

    String getType();
    String getBody();
    String getUrl();
    void send();
}
