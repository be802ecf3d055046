package com.meituan.android.common.unionid.oneid.deviceinfo;

import org.json.JSONObject;

/**
 * Supplies the device info payload as a JSON object.
 */
public interface DeviceInfoSource {
    JSONObject getInfoJson();
}
