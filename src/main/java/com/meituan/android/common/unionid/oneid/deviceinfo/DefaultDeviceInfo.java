/*
 * Concrete DeviceInfo that adds nothing; its constructor builds the whole snapshot through the
 * superclass.
 */
package com.meituan.android.common.unionid.oneid.deviceinfo;

import android.content.Context;

public class DefaultDeviceInfo extends DeviceInfo {

    public DefaultDeviceInfo(Context context) {
        super(context);
    }
}
