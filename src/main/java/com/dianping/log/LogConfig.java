package com.dianping.log;

/**
 * internal log config
 */

public interface LogConfig {
    /**
     * Identity and switch used by the internal logger and the config request.
     */
    String getAppId();
    String getUnionId();
    boolean isEnabled();
}
