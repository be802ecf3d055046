/*
 * Declares accessors for a debug flag, version string, app id and extra JSON.
 */
package com.dianping.log.api;

import org.json.JSONObject;

public interface LogContext {

    boolean isDebug();
    String getVersion();
    String getAppId();
    JSONObject getExtra();
}
