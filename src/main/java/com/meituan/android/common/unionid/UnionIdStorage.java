/*
 * Keeps the union id in a private preferences file through one process-wide instance. Reads return
 * an empty string until an id has been saved.
 */
package com.meituan.android.common.unionid;

import android.content.Context;
import android.content.SharedPreferences;

public class UnionIdStorage {
    private SharedPreferences preferences;
    private static UnionIdStorage instance;

    private UnionIdStorage(Context context) {
        this.preferences = context.getSharedPreferences("shared_unionid", 0);
    }

    /**
     * The lock makes concurrent first calls share one instance. Later calls ignore their context
     * and reuse the first one.
     */
    protected static UnionIdStorage getInstance(Context context) {
        synchronized (UnionIdStorage.class) {
            if (instance == null) {
                instance = new UnionIdStorage(context);
                return instance;
            } else {
                return instance;
            }
        }
    }

    String getUnionId() {
        return this.preferences.getString("unionid", "");
    }

    void setUnionId(String unionId) {
        this.preferences.edit().putString("unionid", unionId).commit();
    }
}
