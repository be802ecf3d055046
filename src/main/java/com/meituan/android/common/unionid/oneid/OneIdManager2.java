package com.meituan.android.common.unionid.oneid;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.meituan.android.common.unionid.oneid.cache.OneIdProvider;

/**
 * 通过其他应用的 OneIdProvider 共享本地 id
 */
public class OneIdManager2 {

    private static final int QUERY_LOCAL_ID = 3;
    private static final int SAVE_LOCAL_ID = 4;

    /** The local id the first other app that has one shares. */
    public static String getLocalId(Context context) {
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            if (context.getPackageName().equals(info.packageName)) {
                continue;
            }
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(OneIdProvider.buildUri(info.packageName, QUERY_LOCAL_ID),
                        null, null, null, null);
                if (cursor != null && cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0))) {
                    return cursor.getString(0);
                }
            } catch (Exception e) {
                Log.e("OneIdManager2", "query local id: ", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return "";
    }

    /** Gives the local id to every other app's provider. */
    public static void setLocalId(Context context, String localId) {
        ContentValues values = new ContentValues();
        values.put("localId", localId);
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            if (context.getPackageName().equals(info.packageName)) {
                continue;
            }
            try {
                context.getContentResolver().update(OneIdProvider.buildUri(info.packageName, SAVE_LOCAL_ID), values, null, null);
            } catch (Exception e) {
                Log.e("OneIdManager2", "save local id: ", e);
            }
        }
    }
}
