/*
 * Decides whether a crash category is enabled and may be reported now.
 */
package com.dianping.crashreport;

import android.app.Application;

public interface ReportPolicy {

    boolean shouldReport(int category, boolean isDebug, Application context);

    boolean isEnabled(int category);
}
