/*
 * Static helpers that read device facts from the Build constants and the Context, read stored
 * numbers from the private "base_monitor" preferences file, and gzip report bytes. The Build
 * getters map a null field to an empty string, so they never return null.
 */
package com.dianping.monitor;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * 设备信息、监控状态的存取与上报压缩
 */
public class DeviceUtil {

    private static final String PREFS = "base_monitor";

    /** 1 phone, 2 tablet. */
    public static int getDeviceType(Context context) {
        // Masking keeps only the size bits of screenLayout: LARGE and XLARGE give 2, while SMALL,
        // NORMAL and UNDEFINED give 1.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? 2 : 1;
    }

    public static String getDeviceModel() {
        return Build.MODEL == null ? "" : Build.MODEL;
    }

    public static String getDeviceBrand() {
        return Build.BRAND == null ? "" : Build.BRAND;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE;
    }

    public static String getAppKey(Context context) {
        return context.getPackageName();
    }

    public static long readLong(Context context, String key) {
        // A key that was never written reads as 0, the same as a stored 0; readInt behaves the
        // same way.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(key, 0);
    }

    public static int readInt(Context context, String key) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(key, 0);
    }

    /** Gzip of the bytes; null when compressing fails. */
    public static byte[] compress(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            // The try-with-resources closes the gzip stream before toByteArray runs, and closing
            // writes the gzip trailer, so the returned bytes are a complete gzip stream.
            gzip.write(data);
        } catch (IOException e) {
            return null;
        }
        return out.toByteArray();
    }
}
