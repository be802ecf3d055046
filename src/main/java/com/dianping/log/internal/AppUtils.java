/*
 * Reads package and process data from an Android Context for the config request and process
 * checks. buildHeaders builds request headers from the log config and the APP_NAME manifest
 * meta-data. getVersionName and getAppName swallow every lookup failure and fall back to an empty
 * string. isMainProcess finds the current pid among the running processes and compares that
 * process's name with the package name.
 */
package com.dianping.log.internal;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Process;
import android.text.TextUtils;

import com.dianping.log.LogConfig;
import com.dianping.log.LogUtils;

import java.util.HashMap;
import java.util.List;

/**
 * A simple encapsulation of android data and logger
 */
public class AppUtils {

    public static HashMap<String, String> buildHeaders(Context context, LogConfig logConfig) {
        HashMap<String, String> headers = new HashMap<String, String>();
        if (logConfig != null) {
            // An empty or missing union id is sent as the literal text "null", so the header is
            // always present whenever a config is given.
            headers.put("unionId", TextUtils.isEmpty(logConfig.getUnionId()) ? "null" : logConfig.getUnionId());
        }
        try {

            // The header named versionName carries getAppName's result, the APP_NAME meta-data
            // value, not the package version; getAppName already catches its own failures.
            headers.put("versionName", getAppName(context));
        } catch (Exception e) {
            LogUtils.logException("APPUtils",e);
        }
        return headers;
    }

    public static String getVersionName(Context context) {
        String versionName = "";
        if (context == null) {
            return versionName;
        }
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            // PackageInfo.versionName can be null when the package declares none, and that null is
            // returned as is.
            versionName = pinfo.versionName;
        } catch (Exception e) {
        }
        return versionName;
    }

    public static String getAppName(Context context) {
        String appName = "";
        if (context == null) {
            return appName;
        }
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // A missing meta-data bundle throws a NullPointerException here, which the catch turns
            // into an empty name.
            appName = info.metaData.getString("APP_NAME");
            if (appName == null) {
                appName = "";
            }
        } catch (Exception e) {
        }
        return appName;
    }

    public static boolean isMainProcess(Context context) {
        // Without a context the check cannot run, so the caller counts as the main process.
        if (context == null) {
            return true;
        }

        String currentProcessName = null;
        ActivityManager am = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
            if (runningProcesses != null) {
                for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                    try {
                        if (processInfo.pid == Process.myPid()) {
                            currentProcessName = processInfo.processName;
                            break;
                        }
                    } catch (Exception e) {
                        LogUtils.logException("APPUtils",e);
                    }

                }
                // An empty package name counts as main; if no entry matched the current pid,
                // currentProcessName stays null and the result is false.
                return TextUtils.isEmpty(context.getPackageName()) || (context.getPackageName().equals(currentProcessName));
            }
        }
        // without process information the current process is treated as the main one
        return true;
    }

}
