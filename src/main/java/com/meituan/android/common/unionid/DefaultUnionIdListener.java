/*
 * Posts the device data as JSON to the given URL, trying up to three times while the response code
 * is not 200. When the response body has status 0, it passes the body's union id to the callback.
 * Everything runs on the calling thread, which blocks in Thread.sleep between attempts.
 */
package com.meituan.android.common.unionid;

import android.text.TextUtils;
import android.util.Log;

import java.util.Map;

import org.json.JSONObject;

public class DefaultUnionIdListener extends UnionIdListener {
    private final String logTag = DefaultUnionIdListener.class.getSimpleName();

    @Override
    public void sendRequest(String url, Map<String, ? extends Object> requestData, Callback callback) {
        try {
            String dataString = HttpUtils.mapToJsonObject(requestData).toString();
            HttpUtils.ResponseHolder holder = new HttpUtils.ResponseHolder();
            String response = "";
            int retryCount = 0;
            boolean shouldRetry = true;
            // After each non-200 attempt the thread waits getRetryDelay(retryCount + 1), which is
            // 2, 4 and then 8 seconds. Only the last response is kept, and it is parsed whatever
            // its code.
            do {
                // 最多请求三次
                response = HttpUtils.post(url, dataString, holder);
                if (holder.responseCode == 200) {
                    shouldRetry = false;
                    break;
                }
                Thread.sleep(getRetryDelay(retryCount + 1));
                if (holder.responseCode == 200) {
                    shouldRetry = false;
                    break;
                }
                retryCount++;
            } while (shouldRetry && retryCount < 3);

            if (!TextUtils.isEmpty(response)) {
                JSONObject resultJo = new JSONObject(response);
                // The callback fires only for status 0, and a missing unionid is passed as "". Any
                // other status, or a parse error, leaves the callback uncalled; exceptions are
                // only logged.
                if (resultJo.optInt("status", -1) == 0) {
                    String unionId = resultJo.optString("unionid", "");
                    callback.onUnionId(unionId);
                }
            }
        } catch (Exception e) {
            Log.e(logTag, "sendRequest is error:" + e.getMessage(), e);
        }
    }

    private long getRetryDelay(int count) {
        // delays are:  2, 4, 8s
        return (long) Math.pow(2.0, count) * 1000;
    }
}
