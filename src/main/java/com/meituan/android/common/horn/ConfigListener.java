package com.meituan.android.common.horn;

/**
 * 配置变更回调；success 为 false 表示本次拉取失败，data 为缓存或空
 */
public interface ConfigListener {
    /**
     * May be called with success false, so check data before parsing it.
     */
    void onConfigChanged(boolean success, String data);
}
