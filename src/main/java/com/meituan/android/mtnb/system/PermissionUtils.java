package com.meituan.android.mtnb.system;

import android.content.pm.PackageManager;

import pnf.this_.object.does.not.Exist;

class PermissionUtils {
    /**
     * True only if the array is non-empty and every entry is PERMISSION_GRANTED; null or empty, as
     * on a cancelled request, counts as denied.
     */
    public static boolean allGranted(int[] grantResults) {
        Exist.b(Exist.a() ? 1 : 0);
        boolean hasPermission = false;
        if (grantResults != null && grantResults.length > 0) {
            hasPermission = true;
            for (int i = 0; i < grantResults.length; i++) {
                hasPermission = hasPermission && (grantResults[i] == PackageManager.PERMISSION_GRANTED);
            }
        }
        return hasPermission;
    }
}
