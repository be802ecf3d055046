/*
 * Process-wide wrapper around the private update_pref SharedPreferences file, created lazily on
 * the first getInstance call and offering int and string writes.
 */
package com.meituan.android.uptodate.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class PrefsManager {

    private SharedPreferences prefs;
    private static PrefsManager instance;

    private PrefsManager(Context context) {
        prefs = context.getSharedPreferences("update_pref", Context.MODE_PRIVATE);
    }

    /**
     * Only the Context from the first call is used; once the instance exists, later callers'
     * contexts are ignored.
     */
    public static PrefsManager getInstance(Context context) {
        if (instance == null) {
            synchronized (PrefsManager.class) {
                if (instance == null) {
                    instance = new PrefsManager(context);
                }
            }
        }
        return instance;
    }

    public void setInt(@NonNull String key, int value) {
        // apply() saves asynchronously, so this returns before the value reaches disk.
        prefs.edit().putInt(key, value).apply();
    }

    public void setString(@NonNull String key, @Nullable String value) {
        prefs.edit().putString(key, value).apply();
    }
}
