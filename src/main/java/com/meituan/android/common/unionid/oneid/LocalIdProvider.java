/*
 * Supplies string-valued device and app attributes read from Android system services, Build
 * fields, settings or the package manager; most fall back to "", "unknown" or a fixed text when
 * the source is missing or throws. getLocalId keeps the local id in step across three stores and
 * uses DeviceIdGenerator only when all of them are empty. The simulated id prefers the telephony
 * device id and otherwise hashes hardware-derived values with MD5, and getDeviceIdCached stores it
 * in OneIdCache. The IMEI getters go through the shared TelephonyInfo instance, reloading it on
 * each call.
 */
package com.meituan.android.common.unionid.oneid;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.meituan.android.common.unionid.oneid.cache.OneIdCache;
import com.meituan.android.common.unionid.oneid.cache.OneIdFileCache;

public class LocalIdProvider {

    /**
     * Looks the id up in OneIdCache, then OneIdFileCache, then OneIdManager, and generates a new one
     * only if all three are empty. A value found in one store is copied into the others. Any
     * Throwable gives "".
     */
    public static String getLocalId(Context context) {
        String localId = "";

        try {
            // OneIdCache is read first. A hit there is written back to the other two stores in the
            // final else branch so that they stay in line.
            localId = OneIdCache.getInstance(context).getLocalId();
            if (TextUtils.isEmpty(localId)) {
                localId = OneIdFileCache.getLocalId();
                // The value was found only in the file cache, so it is copied up into OneIdCache
                // and OneIdManager.
                if (!TextUtils.isEmpty(localId)) {
                    OneIdCache.getInstance(context).setLocalId(localId);
                    OneIdManager.setLocalId(context, localId);
                } else {
                    // This is the last store before generating. A hit here is copied into both
                    // caches.
                    localId = OneIdManager.getLocalId(context);
                    if (!TextUtils.isEmpty(localId)) {
                        OneIdCache.getInstance(context).setLocalId(localId);
                        OneIdFileCache.setLocalId(localId);
                    } else {
                        // All three stores are empty. The fresh id is written to every store so
                        // that later calls find it in OneIdCache.
                        localId = DeviceIdGenerator.generate();
                        OneIdCache.getInstance(context).setLocalId(localId);
                        OneIdFileCache.setLocalId(localId);
                        OneIdManager.setLocalId(context, localId);
                    }
                }
            } else {
                OneIdFileCache.setLocalId(localId);
                OneIdManager.setLocalId(context, localId);
            }
        } catch (Throwable e) {
            // A failure in any step discards even a value already read and returns "". Stores
            // written before the failure keep what they received.
            localId = "";
        }

        return localId;
    }

    /**
     * Returns a constant and ignores the context. getNullPlaceholder, getBlankValue, getEmptyValue
     * and getBlankIdentifier behave the same way.
     */
    public static String getReservedValue(Context context) {
        return "";
    }

    public static String getAppName(Context context) {
        return getApplicationName(context);
    }

    public static String getVersion(Context context) {
        return getAppVersionName(context);
    }

    public static String getSdkVersion(Context context) {
        return "1.4.1.20170712";
    }

    /**
     * Serves the simulated id from OneIdCache and computes it with getSimulatedId on a miss. Only
     * a non-empty result is stored, so an empty one is computed again on the next call.
     */
    public static String getDeviceIdCached(Context context) {
        String simulateId = OneIdCache.getInstance(context).getSimulatedDeviceId();
        if (TextUtils.isEmpty(simulateId)) {
            simulateId = getSimulatedId(context);
        }
        if (!TextUtils.isEmpty(simulateId)) {
            OneIdCache.getInstance(context).setSimulatedDeviceId(simulateId);
        }

        return simulateId;
    }

    /**
     * Returns the trimmed telephony device id when there is one. Otherwise it builds a
     * 15-character upper-case hex id from an MD5 digest of Build, settings and Wi-Fi values. Any
     * exception yields "".
     */
    public static String getSimulatedId(Context context) {
        String simulateId;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // A missing TelephonyManager is treated like an absent device id and sends control to
            // the fallback.
            String imei = telephonyManager != null ? telephonyManager.getDeviceId() : null;

            if (!TextUtils.isEmpty(imei)) {
                simulateId = imei.trim();
            } else {
                String m_szBoardID = Build.BOARD;
                String m_szBrandName = Build.BRAND;
                String m_szCpuABI = Build.CPU_ABI;
                String m_szDevice = Build.DEVICE;
                String m_szDisplayID = Build.DISPLAY;
                String m_szFinalBuildHost = Build.HOST;
                String m_szBuildID = Build.ID;
                String m_szManufacturer = Build.MANUFACTURER;
                String m_szModel = Build.MODEL;
                String m_szProduct = Build.PRODUCT;
                String m_szTags = Build.TAGS;
                String m_szType = Build.TYPE;
                String m_szUser = Build.USER;

                // Appends the last decimal digit of each of the 13 Build field lengths after the
                // prefix, giving 15 characters; for example, a BOARD of length 12 contributes 2. A
                // null Build field throws here, and the outer catch returns "".
                String m_szDevIDShort = "35"
                        + m_szBoardID.length() % 10 + m_szBrandName.length() % 10 +
                        m_szCpuABI.length() % 10 + m_szDevice.length() % 10 +
                        m_szDisplayID.length() % 10 + m_szFinalBuildHost.length() % 10 +
                        m_szBuildID.length() % 10 + m_szManufacturer.length() % 10 +
                        m_szModel.length() % 10 + m_szProduct.length() % 10 +
                        m_szTags.length() % 10 + m_szType.length() % 10 +
                        m_szUser.length() % 10;

                String m_szAndroidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                String m_szWLANMAC = null;
                // A Wi-Fi failure is only logged. The MAC then stays null.
                try {
                    if (wm != null) {
                        m_szWLANMAC = wm.getConnectionInfo().getMacAddress();
                    }
                } catch (Exception ex) {
                    Log.e("AppUtil", "getSimulatedIdFromOs: ", ex);
                }

                // String concatenation turns each null operand into the text "null", and that
                // includes the trailing literal. imei is null or empty on this path.
                String m_szLongID = imei + m_szDevIDShort + m_szAndroidID + m_szWLANMAC + null;
                MessageDigest m = null;
                try {
                    m = MessageDigest.getInstance("MD5");
                } catch (NoSuchAlgorithmException e) {
                    Log.e("AppUtil", "getSimulatedIdFromOs: ", e);
                }
                // Stays null if MD5 is unavailable, which leads to an empty id below.
                byte p_md5Data[] = null;
                if (m != null) {
                    m.update(m_szLongID.getBytes(), 0, m_szLongID.length());
                    p_md5Data = m.digest();
                }

                if (p_md5Data != null) {
                    String m_szUniqueID = "";
                    // Each digest byte is masked to 0..255 and written as two hex digits, with a
                    // leading zero for values up to 0xF, so 16 bytes give 32 characters.
                    for (int i = 0; i < p_md5Data.length; i++) {
                        int b = (0xFF & p_md5Data[i]);

                        if (b <= 0xF)
                            m_szUniqueID += "0";

                        m_szUniqueID += Integer.toHexString(b);
                    }
                    m_szUniqueID = m_szUniqueID.toUpperCase();
                    // Only the first 15 of the 32 characters are kept.
                    if (m_szUniqueID != null && m_szUniqueID.length() > 15) {
                        m_szUniqueID = m_szUniqueID.substring(0, 15);
                    }
                    simulateId = m_szUniqueID.trim();
                } else {
                    simulateId = "";
                }
            }
        } catch (Exception ex) {
            // Any exception on either path ends in an empty id.
            Log.d("AppUtil", "getSimulatedIdFromOs: exception");
            simulateId = "";
        }
        return simulateId;
    }

    public static String getNullPlaceholder(Context context) {
        return "";
    }

    public static String getBlankValue(Context context) {
        return "";
    }

    public static String getEmptyValue(Context context) {
        return "";
    }

    public static String getOsName(Context context) {
        return "android";
    }

    public static String getOsVersion(Context context) {
        return Build.VERSION.RELEASE == null ? "unknown" : Build.VERSION.RELEASE;
    }

    public static String getBuildDisplay(Context context) {
        return Build.DISPLAY == null ? "unknown" : Build.DISPLAY;
    }

    /**
     * Computes the diagonal in whole inches from pixel counts and physical dpi. For example,
     * 1080x1920 px at 400 dpi gives 2.7 and 4.8 inches, a diagonal of about 5.51, truncated to
     * "5". On any exception the initial default text is returned unchanged.
     */
    public static String getScreenInch(Context context) {
        String inch = "unkonwn";
        try {
            Display display = ((WindowManager) context.getApplicationContext().getSystemService(
                    Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
            double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
            double screenInches = Math.sqrt(x + y);// 屏幕尺寸
            inch = String.valueOf((int) screenInches);
            Log.d("AppUtil", "getClientType: inch" + screenInches);
        } catch (Exception ex) {
            Log.e("AppUtil", "getClientType: ", ex);
        }
        return inch;
    }

    public static String getDeviceModel(Context context) {
        return Build.MODEL == null ? "unknown" : Build.MODEL;
    }

    public static String getDeviceBrand(Context context) {
        return Build.BRAND == null ? "unknown" : Build.BRAND;
    }

    /**
     * Returns "" for a null context, a failed lookup or a null setting.
     */
    public static String getAndroidId(Context context) {
        String androidId = "";
        if (context != null) {
            try {
                androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception ex) {
                Log.e("AppUtil", "getAndroidId: ", ex);
            }
            if (androidId == null) {
                androidId = "";
            }
        }
        return androidId;
    }

    /**
     * Each call reloads the shared TelephonyInfo before reading it, so the slot queries run every
     * time. The result is null when no source provided a value, and any exception during the load
     * gives "".
     */
    public static String getImei1(Context context) {
        String imei1 = "";
        try {
            TelephonyInfo.getInstance(context).loadTelephonyInfo();
            imei1 = TelephonyInfo.getInstance(context).getImei1();
        } catch (Exception ex) {
            Log.e("AppUtil", "getIMEI1: ", ex);
        }
        return imei1;
    }

    public static String getImei2(Context context) {
        String imei2 = "";
        try {
            TelephonyInfo.getInstance(context).loadTelephonyInfo();
            imei2 = TelephonyInfo.getInstance(context).getImei2();
        } catch (Exception ex) {
            Log.e("AppUtil", "getIMEI2: ", ex);
        }
        return imei2;
    }

    /**
     * The device id is returned as the manager gives it, so a null is passed on. An exception
     * gives "".
     */
    public static String getMeid(Context context) {
        String deviceId = "";
        try {
            TelephonyManager telephonymanager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonymanager != null) {
                deviceId = telephonymanager.getDeviceId();
            }
        } catch (Exception ex) {
            Log.e("AppUtil", "getMEID: ", ex);
        }
        return deviceId;
    }

    public static String getImsi(Context context) {
        String subscriberId = "";
        if (context != null) {
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // The subscriber id is read only when a SIM operator is present. A null manager
                // throws, and the catch leaves "".
                if (!TextUtils.isEmpty(tm.getSimOperator())) {
                    subscriberId = tm.getSubscriberId();
                } else {
                    subscriberId = "";
                }
            } catch (Exception ex) {
                Log.e("AppUtil", "getIMSI: ", ex);
            }
        }

        return subscriberId;
    }

    public static String getIccid(Context context) {
        String iccid = "";
        if (context != null) {
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // A null manager throws and is caught. A null or empty serial number also becomes
                // "".
                iccid = tm.getSimSerialNumber();
                if (iccid == null || TextUtils.isEmpty(iccid)) {
                    iccid = "";
                }
            } catch (Exception ex) {
                Log.e("AppUtil", "getICCID: ", ex);
            }
        }

        return iccid;
    }

    public static String getMobileOperator(Context context) {
        String operator = "unknown";
        if (context != null) {
            try {
                // return MNO
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null && !TextUtils.isEmpty(tm.getSimOperator())) {
                    String operatorType = tm.getSimOperator();
                    // The three code groups do not overlap, so at most one branch assigns. A code
                    // outside all of them keeps "unknown".
                    if (operatorType.equals("46000") || operatorType.equals("46002") || operatorType.equals("46007")) {
                        operator = "中国移动";
                    }
                    if (operatorType.equals("46001") || operatorType.equals("46006")) {
                        operator = "中国联通";
                    }
                    if (operatorType.equals("46003") || operatorType.equals("46005") || operatorType.equals("46011")) {
                        operator = "中国电信";
                    }
                } else {
                    operator = "unknown";
                }
            } catch (Exception ex) {
                Log.e("AppUtil", "getMNO: ", ex);
            }
        }

        return operator;
    }

    public static String getBlankIdentifier(Context context) {
        return "";
    }

    public static String getSerialNumber(Context context) {
        return Build.SERIAL == null ? "unknown" : Build.SERIAL;
    }

    /**
     * A null adapter, a null address or an exception all give "".
     */
    public static String getBluetoothMac(Context context) {
        try {
            BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
            if (ba != null) {
                String bluetoothMac = ba.getAddress();
                if (bluetoothMac != null) {
                    return bluetoothMac;
                }
            }
        } catch (Exception ex) {
            Log.e("AppUtil", "getBluetoothMac: ", ex);
        }
        return "";
    }

    public static String getWifiMac(Context context) {
        try {
            WifiManager ws = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (ws != null && ws.getConnectionInfo() != null) {
                String wifiMac = ws.getConnectionInfo().getMacAddress();
                if (wifiMac != null) {
                    return wifiMac;
                }
            }
        } catch (Exception ex) {
            Log.e("AppUtil", "getWifiMac: ", ex);
        }
        return "";
    }

    /**
     * True when at least one whole day has passed. The division truncates: 36 hours gives 1, 23
     * hours gives 0, and a last time in the future gives a value below 1. A quotient beyond int
     * range makes Integer.valueOf throw NumberFormatException. Each step is also printed to
     * standard output.
     */
    public static boolean isOneDayElapsed(long last) {

        System.out.println("last = " + last);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String lastDate = dateFormat.format(new Date(last));

        System.out.println("last = " + lastDate);
        long now = System.currentTimeMillis();
        System.out.println("now = " + now);


        String nowDate = dateFormat.format(new Date(now));
        System.out.println("now = " + nowDate);

        long between = (now - last);//得到两者的毫秒数
        long oneDayInMillis = 24 * 60 * 60 * 1000;

        int interval = Integer.valueOf(String.valueOf(between / oneDayInMillis));

        System.out.println("interval = " + interval);

        return interval >= 1;
    }

    public static String getApplicationName(Context context) {
        String appName = "";
        if (context == null) {
            return appName;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            // the name is read from the APP_NAME meta-data entry of the manifest
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // A manifest without meta-data leaves metaData null. The call then throws, and the
            // catch returns "".
            appName = applicationInfo.metaData.getString("APP_NAME");

            if (appName == null) {
                appName = "";
            }
        } catch (Exception e) {
            Log.e("AppUtil", "getApplicationName: ", e);
            appName = "";
        }

        return appName;
    }


    /**
     * Any Throwable is swallowed and "" is returned. Otherwise pi.versionName is returned as
     * found.
     */
    public static String getAppVersionName(Context context) {
        String versionName = "";
        if (context == null) {
            return versionName;
        }
        try {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            versionName = pi.versionName;

        } catch (Throwable e) {

        }
        return versionName;
    }
}
