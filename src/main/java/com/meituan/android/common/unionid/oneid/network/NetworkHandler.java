/*
 * Sends JSON through HttpClient, retrying with growing delays, then pulls data.unionId from the
 * reply and reports it to a Callback. Every path ends in exactly one onSuccess or onError call,
 * made on the calling thread, which also blocks through the sleeps.
 */
package com.meituan.android.common.unionid.oneid.network;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

public class NetworkHandler {

    public NetworkHandler() {
    }

    public void sendRequest(String url, String json, Callback callback, String requestType) {
        try{
            HttpClient.ResponseHolder responseHolder = new HttpClient.ResponseHolder();
            String response = "";
            // up to three attempts, waiting with exponential backoff after each failure
            for (int i = 1; ;i++){
                response = HttpClient.httpPost(url, json, responseHolder, requestType);
                if (responseHolder.statusCode == 200){
                    break;
                }
                // Delay is 2^i seconds: 2000 ms, then 4000 ms, then 8000 ms. The sleep comes
                // before the attempt-count check, so a third failure still waits 8 s before
                // returning.
                Thread.sleep(computeBackoffDelay(i));
                if (i >= 3 || responseHolder.statusCode == 200){
                    break;
                }
            }

            // A reply without an id (three failures leave it empty) ends in onError too.
            if (!TextUtils.isEmpty(response)) {
                JSONObject jsonObject = new JSONObject(response);
                JSONObject data = null;
                if (jsonObject.has("data")){
                    data = jsonObject.getJSONObject("data");
                }
                if (data != null) {
                    // getString throws if unionId is missing or not convertible, which leads to
                    // onError through the outer catch.
                    String downgradeId = data.getString("unionId");
                    callback.onSuccess(downgradeId);
                    return;
                }
            }
            callback.onError();
        } catch (Exception e) {
            Log.e("OneIdNetworkHandler", "sendRequest: ",e);
            callback.onError();
        }
    }

    private long computeBackoffDelay(int i){
        return (long) Math.pow(2, i) * 1000;
    }
    public interface Callback{
        void onSuccess(String deviceId);
        void onError();
    }
}
