/*
 * Callback that ConfigFetcher calls with fetched config text, or null.
 */
package com.dianping.log;

public interface ConfigCallback {
    void onResult(String sampleConfig);
}
