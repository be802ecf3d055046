/*
 * Small helpers that read app and device info from a Context, each returning a fallback instead of
 * throwing, plus a rounding helper.
 */
package com.meituan.android.common.performance.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * 设备与数值工具
 */
public class NumberUtils {

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Throwable e) {
            return "";
        }
    }

    public static String getMccmnc(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A missing telephony service gives an empty string rather than null.
            return manager == null ? "" : manager.getNetworkOperator();
        } catch (Throwable e) {
            return "";
        }
    }

    /** wifi、mobile 或 未知 */
    public static String getNetworkType(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                // Any connected network that is not Wi-Fi, Ethernet for example, is reported as
                // mobile.
                return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
            }
        } catch (Throwable ignored) {
        }
        // Reached when there is no active or connected network, or on any error.
        return "未知";
    }

    /** 保留两位小数 */
    public static double round(double value) {
        // Rounds to two places by scaling: 1.2345 becomes 123.45, Math.round gives 123, and
        // dividing gives 1.23.
        return Math.round(value * 100) / 100.0;
    }
}
