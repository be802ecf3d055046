/*
 * Called on the handler's thread after config is applied and sampling hits.
 */
package com.meituan.android.common.performance.config;

/**
 * 配置拉取成功并命中采样后通知监听
 *
 * */

public interface ReleaseListener {
    void onRelease();
}
