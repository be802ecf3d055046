/*
 * Host environment: subclasses say whether fetching is on, and supply the appKey, config type,
 * session id, callback and listener.
 */
package com.meituan.android.common.horn;

/**
 * 接入方环境：配置类型、appKey、会话 id 与回调
 */
public abstract class HornEnv {

    public abstract boolean isEnabled();

    public abstract String getAppKey();

    public abstract String getConfigType();

    public abstract String getSessionId();

    public abstract HornCallback getCallback();

    public abstract ConfigListener getConfigListener();
}
