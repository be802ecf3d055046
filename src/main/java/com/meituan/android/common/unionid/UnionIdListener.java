/*
 * A pluggable transport: sendRequest sends the data to a URL and reports the resulting union id
 * through Callback.
 */
package com.meituan.android.common.unionid;

import java.util.Map;

public abstract class UnionIdListener {
    public abstract void sendRequest(String url, Map<String, ? extends Object> data, Callback callback);

    public static abstract interface Callback {
        public abstract void onUnionId(String unionId);
    }
}
