/*
 * Wraps one private SharedPreferences file, opened through LogConfigHolder's application context,
 * which holds the values ConfigFetcher writes. Each access looks the file up again by name. When
 * the context is null, writes are dropped and reads return the default.
 */
package com.dianping.log.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.dianping.log.LogConfigHolder;

public class ConfigPrefs {



    public static void putString(String key, String value) {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            // apply updates the in-memory copy at once and writes to disk in the background, so an
            // immediate read already sees the new value.
            prefs.edit().putString(key, value).apply();
        }
    }

    public static void putLong(String key, long value) {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            prefs.edit().putLong(key, value).apply();
        }
    }

     public static void putBoolean(String key, boolean value) {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            prefs.edit().putBoolean(key, value).apply();
        }
    }

    public static long getLong(String key) {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            // Returns 0 when the key is absent.
            return prefs.getLong(key, 0);
        }
        return 0;
    }
    public static long getLong(String key, long defaultValue) {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            return prefs.getLong(key, defaultValue);
        }
        return defaultValue;
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            return prefs.getBoolean(key, defaultValue);
        }
        return defaultValue;
    }

    public static String getString(String key) {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            // Returns null when the key is absent, the same as when no context is set.
            return prefs.getString(key, null);
        }
        return null;
    }

    private static SharedPreferences getSharedPreferences() {
        Context context = LogConfigHolder.getInstance().getApplicationContext();
        return context == null ? null : context.getSharedPreferences("logreportswitcher.config", Context.MODE_PRIVATE);
    }
}
