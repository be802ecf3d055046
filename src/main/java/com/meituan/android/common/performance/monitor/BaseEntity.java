/*
 * Base type for queued report items; toJson returns null unless a subclass overrides it.
 */
package com.meituan.android.common.performance.monitor;

import org.json.JSONObject;

public class BaseEntity {

    public JSONObject toJson() {
        return null;
    }
}
