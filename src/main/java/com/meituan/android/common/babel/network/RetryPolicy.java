/*
 * Supplies how many attempts an uploader makes and how long it waits between them.
 */
package com.meituan.android.common.babel.network;

public interface RetryPolicy {

    /**
     * 重试次数
     */
    int getMaxRetries();

    /**
     * 重试的间隔
     */
    long getRetryDelayMillis();
}
