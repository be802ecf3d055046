/*
 * Gets done or onError at the end of each fetch round.
 */
package com.meituan.android.common.horn;

/**
 * 拉取结束回调
 */
public interface HornCallback {
    void done();

    void onError(Throwable e);
}
