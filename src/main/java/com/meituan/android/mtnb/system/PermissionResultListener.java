/*
 * Receives whether a permission request ended with every permission granted.
 */
package com.meituan.android.mtnb.system;

interface PermissionResultListener {
    void onPermissionResult(boolean success);
}
