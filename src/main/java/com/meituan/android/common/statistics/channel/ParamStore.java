/*
 * Fills a thread-safe map of common parameters from the Context at construction; callers read and
 * may write the same live map.
 */
package com.meituan.android.common.statistics.channel;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.meituan.android.common.statistics.util.DeviceUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 公共参数：应用、系统与设备信息，以及运行中写入的 uuid、union_id、localId 等
 */
public class ParamStore {
    /**
     * ConcurrentHashMap rejects null keys and values, which is why the values below are
     * null-checked.
     */
    private final Map<String, String> params = new ConcurrentHashMap<>();

    public ParamStore(Context context) {
        params.put("app", context.getPackageName());
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // version stays absent when versionName is null or the package lookup fails.
            if (info.versionName != null) {
                params.put("version", info.versionName);
            }
        } catch (Exception ignore) {
            // no version
        }
        params.put("os", "Android");
        params.put("os_ver", Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
        params.put("dm", Build.MODEL == null ? "" : Build.MODEL);
        // Unlike the other entries this value is not null-checked, so a null uuid would make the
        // map throw.
        params.put("sdk_uuid", DeviceUtils.getUuid(context));
    }

    public Map<String, String> getParams() {
        // Returns the live map, not a copy, so later changes are seen by every holder.
        return params;
    }
}
