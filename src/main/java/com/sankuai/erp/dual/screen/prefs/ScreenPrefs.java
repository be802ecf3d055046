/*
 * Stores dual-screen settings as key/value pairs in the app's default SharedPreferences: tenant
 * number, tenant ID, store (poi) ID and second-screen model. Every getter and setter goes through
 * getPrefs, which opens the preferences from the application context once and reuses them.
 */
package com.sankuai.erp.dual.screen.prefs;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sankuai.erp.dual.screen.DualScreenApplication;

/**
 * Description:双屏相关参数存取处理
 */

public class ScreenPrefs {
    /**
     * Created on the first getPrefs call and reused afterwards.
     */
    private static SharedPreferences sharedPreferences;

    public ScreenPrefs() {
    }

    /**
     * 租户编号
     */
    public static void setTenantNo(int tenantNo) {
        saveInt("tenant_no", tenantNo);
    }

    /**
     * 商户ID
     */
    public static void setTenantId(int tenantId) {
        saveInt("tenant_id", tenantId);
    }

    public static int getTenantId() {
        // Returns -1 when no tenant ID has been saved; getPoiId does the same for the store ID.
        return getPrefs().getInt("tenant_id", -1);
    }

    /**
     * 门店ID
     */
    public static void setPoiId(int poiId) {
        saveInt("poi_id", poiId);
    }

    public static void setSecondScreen(String model) {
        saveString("secondScreen", model);
    }


    public static String getSecondScreen() {
        // Returns an empty string when no model has been saved.
        return getPrefs().getString("secondScreen", "");
    }

    public static int getPoiId() {
        return getPrefs().getInt("poi_id", -1);
    }

    private static void saveInt(String key, int value) {
        // apply makes the value readable at once but writes it to disk in the background.
        getPrefs().edit().putInt(key, value).apply();
    }

    private static void saveString(String key, String value) {
        getPrefs().edit().putString(key, value).apply();
    }

    private static SharedPreferences getPrefs() {
        if (sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(DualScreenApplication.getAppContext());
        }
        return sharedPreferences;
    }
}
