/*
 * Gathers device identifiers into a string map for the union id request: Android ID, IMEI, Wi-Fi
 * and Bluetooth MAC addresses, build serial, brand and model, a digit string derived from
 * build-field lengths, and a fixed platform type. Each lookup helper catches its own exceptions
 * and returns "", so one failed lookup, such as one blocked by a missing permission, does not stop
 * the rest. The context from the constructor supplies the content resolver and the system
 * services.
 */
package com.meituan.android.common.unionid;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class DefaultEnvironment implements EnvironmentInfo {
    private final String logTag = DefaultEnvironment.class.getSimpleName();
    private Context mContext;

    public DefaultEnvironment(Context context) {
        mContext = context;
    }

    @Override
    public Map<String, String> getDeviceInfo() {
        // android_id, imei, wlan_mac, bluetooth_mac, pseudo_uniqueid and type are always present,
        // though they may be empty. serial_number, brand and model are left out when they are
        // empty or null.
        Map<String, String> data = new HashMap<String, String>();
        data.put("android_id", getAndroidId());
        if (!TextUtils.isEmpty(Build.SERIAL)) {
            data.put("serial_number", Build.SERIAL);
        }
        if (!TextUtils.isEmpty(Build.BRAND)) {
            data.put("brand", Build.BRAND);
        }
        if (!TextUtils.isEmpty(Build.MODEL)) {
            data.put("model", Build.MODEL);
        }
        data.put("imei", getImei());
        data.put("wlan_mac", getWlanMac());
        data.put("bluetooth_mac", getBluetoothMac());
        data.put("pseudo_uniqueid", getPseudoUniqueId());
        data.put("type", "Android");
        return data;
    }

    private String getAndroidId() {
        try {
            String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId != null) {
                return androidId;
            }
        } catch (Exception e) {
            Log.e(logTag, "DefaultEnvironment - getAndroidId is error");
        }
        return "";
    }

    private String getWlanMac() {
        try {
            WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            // A null WifiManager, null connection info or null address all produce "".
            if (wifi != null && wifi.getConnectionInfo() != null) {
                String mac = wifi.getConnectionInfo().getMacAddress();
                if (mac != null) {
                    return mac;
                }
            }
        } catch (Exception e) {
            Log.e(logTag, "DefaultEnvironment - getWlanMac is error");
        }
        return "";
    }

    private String getBluetoothMac() {
        try {
            // getDefaultAdapter returns null on devices without Bluetooth, which gives "".
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter != null) {
                String mac = btAdapter.getAddress();
                if (mac != null) {
                    return mac;
                }
            }
        } catch (Exception e) {
            Log.e(logTag, "DefaultEnvironment - getBlueToothMac is error");
        }
        return "";
    }

    private String getImei() {
        try {
            TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                // getDeviceId requires the phone-state permission. The SecurityException thrown
                // without it is caught and becomes "".
                String imei = manager.getDeviceId();
                if (imei != null) {
                    return imei;
                }
            }
        } catch (Exception e) {
            Log.e(logTag, "DefaultEnvironment - getIMEI is error");
        }
        return "";
    }

    private String getPseudoUniqueId() {
        String uniqueId = "";
        try {
            // The string is the fixed prefix followed by one digit per build field: that field's
            // length mod 10. For example, an 11-character MODEL contributes 1. With thirteen
            // fields the result is 15 characters. If a field is null, the exception is swallowed
            // and the method returns "".
            uniqueId = "35"
                + Build.BOARD.length() % 10
                + Build.BRAND.length() % 10
                + Build.CPU_ABI.length() % 10
                + Build.DEVICE.length() % 10
                + Build.DISPLAY.length() % 10
                + Build.HOST.length() % 10
                + Build.ID.length() % 10
                + Build.MANUFACTURER.length() % 10
                + Build.MODEL.length() % 10
                + Build.PRODUCT.length() % 10
                + Build.TAGS.length() % 10
                + Build.TYPE.length() % 10
                + Build.USER.length() % 10;
        } catch (Exception e) {
        }
        return uniqueId;
    }
}
