/*
 * Builds one nested JSON snapshot of app, id, environment, device and carrier data, read once from
 * LocalIdProvider when the object is constructed. The section objects are nested inside
 * mainInfoJson by reference, so the setters, the simulateId refill and the lazy local id fetch all
 * change the object that getJsonObj hands out. The local id is loaded on the first getJsonObj call
 * rather than in the constructor. Each call after that returns the same root object.
 */
package com.meituan.android.common.unionid.oneid.deviceinfo;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.meituan.android.common.unionid.oneid.LocalIdProvider;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DeviceInfo implements DeviceInfoSource
{
    /**
     * Root of the snapshot and the only object callers receive; the other JSONObject fields are
     * its children or grandchildren.
     */
    private JSONObject mainInfoJson;
    private JSONObject appInfoJson;
    private JSONObject idInfoJson;
    private JSONObject environmentInfoJson;
    private JSONObject deviceInfoJson;
    private JSONObject keyDeviceInfoJson;
    private JSONObject secondaryDeviceInfoJson;
    private JSONObject brandInfoJson;
    private JSONObject communicationInfoJson;
    private Context mContext;
    /**
     * Volatile so a thread that sees true skips the lock without re-fetching; it stays false until
     * a fetch succeeds.
     */
    private volatile boolean localIdLoaded = false;
    /**
     * Static, so fetches from different DeviceInfo instances never run at the same time.
     */
    static private final byte[] LOCK = new byte[0];


    /**
     * init reads mContext, so the context must be assigned before the call.
     */
    public DeviceInfo(Context context){
        this.mContext = context;
        init();
    }
    /**
     * Every section object is created before any put, so the getters and setters never see a null
     * field, even if a put below fails.
     */
    private void init() {
        mainInfoJson = new JSONObject();
        appInfoJson = new JSONObject();
        idInfoJson = new JSONObject();
        environmentInfoJson = new JSONObject();
        deviceInfoJson = new JSONObject();
        keyDeviceInfoJson = new JSONObject();
        secondaryDeviceInfoJson = new JSONObject();
        brandInfoJson = new JSONObject();
        communicationInfoJson = new JSONObject();

        try {
            appInfoJson.put("app", LocalIdProvider.getAppName(mContext));
            appInfoJson.put("version", LocalIdProvider.getVersion(mContext));
            appInfoJson.put("sdkVersion", LocalIdProvider.getSdkVersion(mContext));
            appInfoJson.put("userId", LocalIdProvider.getReservedValue(mContext));

            idInfoJson.put("unionId", LocalIdProvider.getNullPlaceholder(mContext));
            idInfoJson.put("localUuid", LocalIdProvider.getBlankValue(mContext));
            idInfoJson.put("dpid", LocalIdProvider.getEmptyValue(mContext));

            environmentInfoJson.put("os", LocalIdProvider.getBuildDisplay(mContext));
            environmentInfoJson.put("osName", LocalIdProvider.getOsName(mContext));
            environmentInfoJson.put("osVersion", LocalIdProvider.getOsVersion(mContext));
            environmentInfoJson.put("clientType", LocalIdProvider.getScreenInch(mContext));

            keyDeviceInfoJson.put("imei1", LocalIdProvider.getImei1(mContext));
            keyDeviceInfoJson.put("imei2", LocalIdProvider.getImei2(mContext));
            keyDeviceInfoJson.put("meid", LocalIdProvider.getMeid(mContext));
            keyDeviceInfoJson.put("androidId", LocalIdProvider.getAndroidId(mContext));
            keyDeviceInfoJson.put("advertisingId", LocalIdProvider.getBlankIdentifier(mContext));

            secondaryDeviceInfoJson.put("serialNumber", LocalIdProvider.getSerialNumber(mContext));
            secondaryDeviceInfoJson.put("bluetoothMac", LocalIdProvider.getBluetoothMac(mContext));
            secondaryDeviceInfoJson.put("wifiMac", LocalIdProvider.getWifiMac(mContext));
            secondaryDeviceInfoJson.put("simulateId", LocalIdProvider.getDeviceIdCached(mContext));

            brandInfoJson.put("brand", LocalIdProvider.getDeviceBrand(mContext));
            brandInfoJson.put("deviceModel", LocalIdProvider.getDeviceModel(mContext));

            // Key, secondary and brand data sit one level deeper, under deviceInfo, rather than
            // directly under the root.
            deviceInfoJson.put("keyDeviceInfo", keyDeviceInfoJson);
            deviceInfoJson.put("secondaryDeviceInfo", secondaryDeviceInfoJson);
            deviceInfoJson.put("brandInfo", brandInfoJson);

            // The IMSI, ICCID and operator values are stored under these short keys.
            communicationInfoJson.put("jntj", LocalIdProvider.getImsi(mContext));
            communicationInfoJson.put("jddje", LocalIdProvider.getIccid(mContext));
            communicationInfoJson.put("nop", LocalIdProvider.getMobileOperator(mContext));

            mainInfoJson.put("appInfo",appInfoJson);
            mainInfoJson.put("idInfo",idInfoJson);
            mainInfoJson.put("environmentInfo",environmentInfoJson);
            mainInfoJson.put("deviceInfo",deviceInfoJson);
            mainInfoJson.put("communicationInfo",communicationInfoJson);
        } catch (JSONException e) {
            Log.e("DeviceInfo","init: ",e);
        }
    }

    /**
     * If simulateId is still empty, it is fetched again before the snapshot is returned. Android's
     * org.json removes a key that is put with a null value, so a missing simulateId makes get
     * throw; the error is logged and loadLocalId still runs.
     */
    public JSONObject getJsonObj(){
        try {
            if (TextUtils.isEmpty(secondaryDeviceInfoJson.get("simulateId").toString())){
                secondaryDeviceInfoJson.put("simulateId",LocalIdProvider.getDeviceIdCached(mContext));
            }
        } catch (JSONException e) {
            Log.e("DeviceInfo","getJsonObj: ",e);
        }
        loadLocalId();
        return mainInfoJson;
    }
    /**
     * Unlike getJsonObj, this neither refills simulateId nor loads the local id, so before the
     * first getJsonObj call the output has no localId.
     */
    @Override
    public String toString(){
        return mainInfoJson!=null?mainInfoJson.toString():"";
    }

    /**
     * Fetches the local id until one fetch for this instance succeeds; the lock is static, so all
     * instances serialize this step.
     */
    private void loadLocalId(){
        // Read outside the lock. Two threads may both enter and fetch one after the other, and the
        // later fetch overwrites the earlier value.
        if (!localIdLoaded) {
            synchronized (LOCK){
                try {
                    // The flag is set only after a successful fetch, so a failed one is retried.
                    idInfoJson.put("localId", LocalIdProvider.getLocalId(mContext));
                    localIdLoaded = true;
                } catch (Exception e) {
                }
            }
        }
    }


    /**
     * Same live object as getJsonObj, so callers that change it change this instance's state.
     */
    @Override
    public JSONObject getInfoJson() {
        return getJsonObj();
    }

    /**
     * Replaces the placeholder written by init; the new value shows in the already returned root
     * object.
     */
    public void setUnionId(String unionId){
        try {
            idInfoJson.put("unionId", unionId);
        } catch (JSONException e) {
            Log.e("DeviceInfo","setUnionId: ",e);
        }
    }
    public void setDpid(String dpid){
        try {
            idInfoJson.put("dpid", dpid);
        } catch (JSONException e) {
            Log.e("DeviceInfo","setDpid: ",e);
        }
    }
    /**
     * Until a fetch has succeeded, the next getJsonObj call overwrites this value. After that, the
     * value set here is kept.
     */
    public void setLocalId(String localId){
        try {
            idInfoJson.put("localId", localId);
        } catch (Exception e) {
            Log.e("DeviceInfo","setLocalId: ",e);
        }
    }
    /**
     * Stored as a JSON number, not a string.
     */
    public void setRequiredId(int requiredId){
        try {
            idInfoJson.put("requiredId", requiredId);
        } catch (Exception e) {
            Log.e("DeviceInfo","setRequiredId: ",e);
        }
    }
}
