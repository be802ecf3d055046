/*
 * Supplies the device key-value data sent in a union id request.
 */
package com.meituan.android.common.unionid;

import java.util.Map;

public interface EnvironmentInfo {
    public abstract Map<String, String> getDeviceInfo();
}
