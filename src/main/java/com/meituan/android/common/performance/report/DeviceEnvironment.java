/*
 * Gathers device and app facts for reports and serializes a core subset with toJson. The
 * constructor fills the fixed fields from Build, a hard-coded SDK version and NumberUtils.
 * Subclasses must supply the token, uuid and channel, and may override defaults such as city id,
 * user id, reserved text and the HTTP call factory. Getters that need a context read
 * PerformanceAgent.getContext() at call time and return a fixed fallback when it is null.
 * getDeviceId prefers the telephony device id; otherwise it derives a 15-character hex id from
 * Build fields, the Android id and the Wi-Fi MAC.
 */
package com.meituan.android.common.performance.report;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.meituan.android.common.performance.PerformanceAgent;
import com.meituan.android.common.performance.util.Logger;
import com.meituan.android.common.performance.util.NumberUtils;
import com.sankuai.meituan.retrofit2.raw.RawCall;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DeviceEnvironment {
    /**
     * Used in the shown code only by the error log in toJson.
     */
    private final String logTag = "MTPerformance.DefaultEnvironment";

    private String os;
    private String osVersion;
    private String sdkVersion;
    private String appVersion;
    private String deviceProvider;
    private String deviceType;
    private String mccmnc;

    /**
     * The setters called here are public and non-final, so a subclass override would run before
     * that subclass's own fields are initialized.
     */
    public DeviceEnvironment(Context context) {
        setOs("Android");
        setOsVersion(Build.VERSION.RELEASE);
        setSdkVersion("2.3.37");
        setAppVersion(NumberUtils.getAppVersion(context));
        setDeviceProvider(Build.MANUFACTURER);
        setDeviceType(Build.MODEL);
        setMccmnc(NumberUtils.getMccmnc(context));
    }

    public abstract String getToken();

    public abstract String getUuid();

    public abstract String getChannel();

    public void setOs(String os) {
        this.os = os;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setDeviceProvider(String deviceProvider) {
        this.deviceProvider = deviceProvider;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setMccmnc(String mccmnc) {
        this.mccmnc = mccmnc;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getDeviceProvider() {
        return deviceProvider;
    }

    public String getDeviceType() {
        return deviceType;
    }

    /**
     * Returns an empty string unless a subclass overrides it.
     */
    public String getReserved() {
        return "";
    }

    /**
     * Reads the APP_NAME entry from the application's manifest meta-data. Returns "" when there is
     * no context or when anything throws, for example when the application has no meta-data
     * bundle; Bundle.getString gives null if the bundle exists but lacks the key.
     */
    public String getAppName() {
        String retAppName = "";
        Context context = PerformanceAgent.getContext();
        if (context == null) {
            return retAppName;
        }

        try {
            retAppName = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    0).metaData.getString("APP_NAME");
        } catch (Throwable e) {

        }
        return retAppName;
    }

    public String getDeviceId() {
        Context context = PerformanceAgent.getContext();
        // A null context makes getSystemService throw into the outer catch, so the result stays
        // "DeviceId0".
        String uuid = "DeviceId0";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A missing TelephonyManager is treated like an empty id and takes the derived branch.
            String id = tm != null ? tm.getDeviceId() : null;
            if (!TextUtils.isEmpty(id)) {
                uuid = id.trim();
            } else {
                // Each appended digit is the length of a Build string modulo 10; a BRAND of
                // "google", length 6, adds the digit 6.
                StringBuilder sb = new StringBuilder("35");
                //13位
                sb.append(Build.BOARD.length() % 10).append(Build.BRAND.length() % 10).append(
                        Build.CPU_ABI.length() % 10).append(Build.DEVICE.length() % 10).append(
                        Build.DISPLAY.length() % 10).append(Build.HOST.length() % 10).append(
                        Build.ID.length() % 10).append(Build.MANUFACTURER.length() % 10).append(
                        Build.MODEL.length() % 10).append(Build.PRODUCT.length() % 10).append(
                        Build.TAGS.length() % 10).append(Build.TYPE.length() % 10).append(
                        Build.USER.length() % 10);

                String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                String wlanMac = null;
                if (manager != null) {
                    try {
                        // If reading the MAC fails, the error is printed and wlanMac stays null.
                        // String concatenation below then turns it into the text "null".
                        wlanMac = manager.getConnectionInfo().getMacAddress();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }

                // 末尾固定拼接字符串 "null"
                uuid = id + sb.toString() + androidId + wlanMac + null;
                // If MD5 is unavailable, md5 stays null; the update below then throws into the
                // outer catch.
                MessageDigest md5 = null;
                try {
                    md5 = MessageDigest.getInstance("MD5");
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
                md5.update(uuid.getBytes(), 0, uuid.length());
                byte[] bytes = md5.digest();
                StringBuilder stringBuilder = new StringBuilder("");
                for (int i = 0; i < bytes.length; i++) {
                    int n = bytes[i];
                    // 解决java byte 是有符号的问题
                    n = n & 0x000000FF;
                    // Values below 16 produce a single hex digit, so a leading zero keeps two
                    // characters per byte: 10 becomes "0a", and -1, masked to 255, becomes "ff".
                    if (n <= 0x0F) {
                        stringBuilder.append("0");
                    }
                    stringBuilder.append(Integer.toHexString(n));
                }
                // MD5 gives 16 bytes, so this is 32 uppercase hex characters before the cut below
                // keeps the first 15.
                String md5Str = stringBuilder.toString().toUpperCase();
                // 兼容固定长度，取 15位
                if (md5Str.length() > 15) {
                    md5Str = md5Str.substring(0, 15);
                }
                uuid = md5Str.trim();
            }

        } catch (Throwable ex) {
            // "DeviceId0"
        }
        // If a step throws before the concatenation, this returns "DeviceId0"; if it throws after
        // it, this returns the concatenated string unhashed.
        return uuid;
    }

    /**
     * Cache for getScreenResolution; an empty value means it has not been computed yet.
     */
    private String screenResolution;

    public final String getScreenResolution() {
        if (!TextUtils.isEmpty(screenResolution)) {
            return screenResolution;
        }

        Context context = PerformanceAgent.getContext();
        if(context == null) {
            return "";
        }

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Width and height in pixels joined by "*", for example "1080*1920". Because the value is
        // cached, it reflects the orientation at the first successful call.
        screenResolution = displayMetrics.widthPixels + "*" + displayMetrics.heightPixels;
        return screenResolution;
    }

    public RawCall.Factory getHttpCallFactory() {
        return null;
    }

    public String getUserId() {
        return null;
    }

    public final String getNetworkType() {
        Context context = PerformanceAgent.getContext();
        if (context == null) {
            // Fixed placeholder returned when no context is available.
            return "未知";
        }

        return NumberUtils.getNetworkType(context);
    }

    /**
     * Default of -1 for subclasses that do not provide a city.
     */
    public long getCityId() {
        return -1;
    }

    /**
     * "deviceId" comes from getUuid, not getDeviceId, with null mapped to "". org.json drops a key
     * whose value is null, so a null token leaves "token" out of the object.
     */
    public JSONObject toJson() {
        JSONObject en = new JSONObject();
        try {
            en.put("os", os);
            en.put("token", getToken());
            en.put("osVersion", osVersion);
            en.put("sdkVersion", sdkVersion);
            en.put("appVersion", appVersion);
            en.put("deviceProvider", deviceProvider);
            en.put("deviceId", getUuid() == null ? "" : getUuid());
            en.put("deviceType", deviceType);
            en.put("mccmnc", mccmnc);
        } catch (JSONException e) {
            // A JSONException stops the remaining puts, but the object is still returned with the
            // keys added so far.
            Logger.error(logTag, "DefaultEnvironment - getEnvironment :" + e.getMessage(), e);
        }
        return en;
    }
}
