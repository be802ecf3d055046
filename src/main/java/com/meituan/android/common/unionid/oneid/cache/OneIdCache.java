/*
 * Process-wide singleton over a private SharedPreferences file ("shared_oneid") that holds a one
 * id, a last-time stamp, a local id and a simulated device id. Getters return a default when a key
 * is unset: an empty string for ids, -1 for the time. Setters write with apply(), so a later read
 * sees the value at once while the disk write finishes in the background.
 */
package com.meituan.android.common.unionid.oneid.cache;

import android.content.Context;
import android.content.SharedPreferences;

public class OneIdCache {
    private static OneIdCache instance;
    private SharedPreferences preferences;

    private OneIdCache(Context context) {
        preferences = context.getSharedPreferences("shared_oneid", 0);
    }

    /**
     * Locking on the class object makes creation happen once; only the first caller's Context is
     * used, and later arguments are ignored.
     */
    public static OneIdCache getInstance(Context context) {
        synchronized (OneIdCache.class) {
            if (instance == null) {
                instance = new OneIdCache(context);
                return instance;
            }

            return instance;
        }
    }

    public String getOneId() {
        return preferences.getString("oneid", "");
    }

    public void setOneId(String oneId) {
        preferences.edit().putString("oneid", oneId).apply();
    }

    public long getLastTime() {
        // -1 is the value when no time has been stored yet.
        return preferences.getLong("lastTime", -1L);
    }

    public void setLastTime(long time) {
        preferences.edit().putLong("lastTime", time).apply();
    }

    public void setLocalId(String id) {
        preferences.edit().putString("local_id", id).apply();
    }

    public String getLocalId() {
        return preferences.getString("local_id", "");
    }

    public void setSimulatedDeviceId(String id) {
        preferences.edit().putString("simulated_device_id", id).apply();
    }

    public String getSimulatedDeviceId() {
        return preferences.getString("simulated_device_id", "");
    }
}
