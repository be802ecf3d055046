/*
 * Keeps one process-wide crash monitor holding the upload url, app id, device details and a crash
 * count within a time window. Construction resolves the static app key once, records device model,
 * OS version and brand, and keeps the application context. It then restores the window start and
 * count from storage.
 */
package com.dianping.cache;

import android.content.Context;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.dianping.monitor.DeviceUtil;

public class CrashMonitor {
    private Context context;
    private String deviceModel;
    private String osVersion;
    private String deviceBrand;
    private String url;
    private int appId;

    private static CrashMonitor instance;
    private static Executor executor = new ThreadPoolExecutor(3, 4, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    private static String appKey;

    /**
     * Copied once at class initialisation, so later changes to BaseMonitor.DEBUG are not seen
     * here.
     */
    static boolean DEBUG = BaseMonitor.DEBUG;

    private int maxCrashes = 10;
    /**
     * 1000*60*60*24 = 86,400,000 ms.
     */
    private static long windowMillis = 1000 * 60 * 60 * 24;  //24小时
    private long windowStartTime = 0;
    private int crashCount = 0;

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * The first call creates the instance; later calls return it and ignore their arguments.
     */
    public static CrashMonitor getInstance(Context context, int appId, String url) {
        synchronized (CrashMonitor.class) {
            if (instance == null) {
                instance = new CrashMonitor(context, appId, url);
            }
        }
        return instance;
    }

    private CrashMonitor(Context context, int appId, String url) {
        this.appId = appId;

        if (TextUtils.isEmpty(appKey)) {
            appKey = resolveAppKey(context);
        }
        deviceModel = DeviceUtil.getDeviceModel();
        osVersion = DeviceUtil.getOsVersion();
        deviceBrand = DeviceUtil.getDeviceBrand();

        this.url = url;
        this.context = context.getApplicationContext();

        loadCrashState(context);
    }

    /**
     * 加载当前的崩溃状态
     * @param context
     */
    private void loadCrashState(Context context) {
        // A stored start of 0 opens a fresh window at the current time with the count reset to 0.
        windowStartTime = DeviceUtil.readLong(context, "CRASH_MONITOR_TIME");
        crashCount = DeviceUtil.readInt(context, "CRASH_MONITOR_TIMES");
        if (windowStartTime == 0) {
            windowStartTime = System.currentTimeMillis();
            crashCount = 0;
        }
    }

    private String resolveAppKey(Context context) {
		return DeviceUtil.getAppKey(context);
    }

}
