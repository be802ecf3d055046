/*
 * Static device helpers. They cover a random 32-hex-character id kept in SharedPreferences, the
 * first DNS server read through the hidden SystemProperties class, and a fresh key per report.
 */
package com.meituan.android.common.statistics.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * 设备信息：SDK 自己的 uuid、DNS 与上报 key
 */
public class DeviceUtils {

    public static void init(Context context) {
        // Generates and stores the uuid early, so later reads find it already saved.
        getUuid(context);
    }

    /**
     * SDK 生成并保存的 uuid，首次调用时生成
     */
    public static synchronized String getUuid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("report_sdk_store", Context.MODE_PRIVATE);
        String uuid = prefs.getString("sdk_uuid", "");
        // Being synchronized keeps two concurrent first calls from each generating and saving a
        // different id.
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("sdk_uuid", uuid).apply();
        }
        return uuid;
    }

    /**
     * 系统的首个 DNS 服务器，取不到时为空串
     */
    public static String getDns() {
        try {
            // Reached by reflection because SystemProperties is not public API; any failure yields
            // an empty string.
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
            return (String) get.invoke(null, "net.dns1", "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 一次上报的 key
     */
    public static String generateKey(Context context) {
        return context.getPackageName() + "_" + UUID.randomUUID().toString().replace("-", "");
    }
}
