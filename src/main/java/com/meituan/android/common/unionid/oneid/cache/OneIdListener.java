/*
 * Callback interface that receives a one id string through its single method.
 */
package com.meituan.android.common.unionid.oneid.cache;

public interface OneIdListener {
    void onOneIdChanged(String oneId);
}
