/*
 * Caps reports at five per category within a one-day window, keeping the count in a separate
 * SharedPreferences file for each of categories 1, 2 and 3. The window starts with the first
 * report after the previous window has ended. isEnabled consults LogConfigHolder for the matching
 * switch.
 */
package com.dianping.crashreport;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.dianping.log.LogConfigHolder;

/**
 * <pre>
 *	      Crash的上传需要有一定的节省原则，
 *	在24小时内只上传指定数量的Crash。
 * </pre>
 */
public class ReportThrottle implements ReportPolicy {

    private static int crashReportLimit = 5;
    private static int jniReportLimit = 5;

    private static int anrReportLimit = 5;

    /**
     * 一天的毫秒数做为基准时间窗口
     */
    private static long reportWindowMillis = 86400 * 1000;

    @Override
    public boolean shouldReport(int category, boolean isDebug, Application context) {

        String preferencesName = "";
        int maxCount = 0;
        if (category == 1) {
            preferencesName = "crash_preferences";
            maxCount = crashReportLimit;
        } else if (category == 2) {
            preferencesName = "jni_crash_preferences";
            maxCount = jniReportLimit;
        } else if (category == 3) {
            preferencesName = "anr_crash_preferences";
            maxCount = anrReportLimit;
        }
        SharedPreferences preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);

        boolean canReport = true;

        long curTime = System.currentTimeMillis();

        long baseReportTime = preferences.getLong("baseReportTime", 0);
        //定义了一个时间基准。在预定的上报时间窗口期间内，只能上报maxCount次崩溃信息
        int reportCount = preferences.getInt("reportCount", 0);

        SharedPreferences.Editor editor = preferences.edit();
        // The window starts at baseReportTime. A zero base on first use, a current time not later
        // than the base, or an expired window all restart it with count 1 and allow the report.
        // Example with limit 5: reports at hours 0 to 4 leave the count at 5, a sixth at hour 5 is
        // refused without incrementing, and one at hour 25 resets the base.
        if (curTime - baseReportTime > 0 && curTime - baseReportTime < reportWindowMillis) {
            // Debug builds are never refused inside the window and keep incrementing past the
            // limit.
            if (!isDebug && reportCount >= maxCount) {
                //超过阈值，只上报前maxCount次
                canReport = false;
            } else {
                //小于阈值，进行自增
                editor.putInt("reportCount", reportCount + 1);
                editor.apply();
            }
        } else {
            //不在时间窗口内，把时间基准调整为最近的一次
            editor.putLong("baseReportTime", curTime);
            editor.putInt("reportCount", 1);
            editor.apply();
        }

        return canReport;

    }

    @Override
    public boolean isEnabled(int category) {
        boolean isEnable = false;
        if (category == 1) {
            isEnable = LogConfigHolder.getInstance().isEnabled("crash");
        } else if (category == 2) {
            isEnable = LogConfigHolder.getInstance().isEnabled("jni");
        } else if (category == 3) {
            isEnable = LogConfigHolder.getInstance().isEnabled("anr");
        }
        return isEnable;
    }
}
