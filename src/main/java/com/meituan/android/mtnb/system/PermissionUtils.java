/*
 * Reduces an array of permission grant results to one boolean.
 */
package com.meituan.android.mtnb.system;

import android.content.pm.PackageManager;

class PermissionUtils {
    public static boolean allGranted(int[] grantResults) {
        // Stays false for a null or empty array; otherwise any entry other than
        // PERMISSION_GRANTED, e.g. {GRANTED, DENIED}, makes it false.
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
