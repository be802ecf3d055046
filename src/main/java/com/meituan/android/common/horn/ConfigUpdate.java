/*
 * Bundles one fetch's env, request params and log tags behind final references, and is handed from
 * HornSettings to the config manager.
 */
package com.meituan.android.common.horn;

import java.util.Map;

/**
 * 一次配置拉取的参数
 */
class ConfigUpdate {
    final HornEnv env;
    final Map<String, Object> params;
    final Map<String, Object> logTags;

    ConfigUpdate(HornEnv env, Map<String, Object> params, Map<String, Object> logTags) {
        this.env = env;
        this.params = params;
        this.logTags = logTags;
    }
}
