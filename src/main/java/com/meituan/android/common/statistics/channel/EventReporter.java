/*
 * Hands out one SessionData per channel key and gives those sessions the shared pieces they write
 * through: the common parameter store, the event store, the report scheduler and the enable
 * switch. The constructor builds the event store from the context first, so the data cache and the
 * scheduler are created around that same store. When a session persists an event it calls
 * getEnvironment, which merges fields read from the StatisticsConfig into the common parameters
 * before returning them.
 */
package com.meituan.android.common.statistics.channel;

import android.content.Context;
import android.text.TextUtils;

import com.meituan.android.common.statistics.info.ExtendedDeviceParams;
import com.meituan.android.common.statistics.config.StatisticsConfig;
import com.meituan.android.common.statistics.storage.EventStore;
import com.meituan.android.common.statistics.storage.StorageFactory;
import com.meituan.android.common.statistics.config.PeriodicTask;
import com.meituan.android.common.statistics.datacache.DataCache;
import com.meituan.android.common.statistics.datacache.DataCacheImpl;
import com.meituan.android.common.statistics.strategy.ReportScheduler;

import java.util.HashMap;
import java.util.Map;

public class EventReporter {

    private Context mContext;
    /**
     * Channel cache keyed by the prefixed channel name; reads and writes happen under a lock on
     * this map, so concurrent callers asking for one key share a single SessionData.
     */
    private Map<String, SessionData> channels;
    private ParamStore commonParams;
    /**
     * May be null; getEnvironment then skips the merge and returns the common parameters as they
     * are.
     */
    private StatisticsConfig deviceInfo;
    private PeriodicTask channelConfig;
    private EventStore eventStore;
    private DataCache dataCache;
    private ReportScheduler scheduler;

    public EventReporter(Context context, ParamStore params, StatisticsConfig info, PeriodicTask config) {

        mContext = context;
        channels = new HashMap<>();
        commonParams = params;
        deviceInfo = info;
        channelConfig = config;
        // Must be set before the next two lines, because both the data cache and the scheduler are
        // built around this store.
        eventStore = StorageFactory.getStore(context);
        dataCache = new DataCacheImpl(eventStore);
        scheduler = new ReportScheduler(eventStore, commonParams, config, dataCache);
    }

    /**
     * Returns the cached session for the key, creating and caching one on first use, so repeated
     * calls with the same key return the same object.
     */
    public SessionData getChannel(String key) {

        // Null or empty keys map to "sdk_report"; any other key gets a "data_sdk_" prefix, so
        // "abc" becomes "data_sdk_abc" and can never equal the default name.
        String atKey;
        if (TextUtils.isEmpty(key)) {
            atKey = "sdk_report";
        } else {
            atKey = "data_sdk_" + key;
        }
        // The lookup and the insert run under one lock, so two threads cannot each create a
        // different session for one key.
        synchronized (channels) {
            SessionData channel;
            if (channels.containsKey(atKey)) {
                channel = channels.get(atKey);
            } else {
                channel = new SessionData(atKey, this);
                putChannel(atKey, channel);
            }
            return channel;
        }
    }

    /**
     * Puts the device fields into the map returned by getParams on every call and then returns
     * getParams again. Any exception during the merge is swallowed, so callers still get the
     * parameters without the device fields.
     */
    Map<String, String> getEnvironment() {

        try {
            if (deviceInfo != null) {
                // Newer values replace older ones under the same key, but a field that is now
                // empty is skipped by buildDeviceParams, so its earlier value stays in the map.
                commonParams.getParams().putAll(buildDeviceParams(deviceInfo));
            }
        } catch (Exception e) {
        }
        return commonParams.getParams();
    }

    EventStore getEventStore() {

        return eventStore;
    }

    ReportScheduler getScheduler() {

        return scheduler;
    }

    PeriodicTask getChannelConfig() {

        return channelConfig;
    }

    /**
     * Writes to the map without locking of its own; callers must already hold the lock on
     * channels, as getChannel does.
     */
    private void putChannel(String key, SessionData channel) {

        channels.put(key, channel);
    }

    /**
     * Collects only non-empty values, so a null or "" field leaves its key absent rather than
     * blank. An exception from any getter is swallowed and the fields collected up to that point
     * are returned.
     */
    private Map<String, String> buildDeviceParams(StatisticsConfig config) {

        Map<String, String> deviceParams = new HashMap<>();
        try {
            if (config != null) {
                String appnm = config.getAppName();
                if (!TextUtils.isEmpty(appnm)) {
                    deviceParams.put("appnm", appnm);
                }
                String ch = config.getChannel();
                if (!TextUtils.isEmpty(ch)) {
                    deviceParams.put("ch", ch);
                }
                String lch = config.getLaunchChannel();
                if (!TextUtils.isEmpty(lch)) {
                    deviceParams.put("lch", lch);
                }
                String lat = config.getLatitude();
                if (!TextUtils.isEmpty(lat)) {
                    deviceParams.put("lat", lat);
                }
                String lng = config.getLongitude();
                if (!TextUtils.isEmpty(lng)) {
                    deviceParams.put("lng", lng);
                }
                String pushid = config.getPushId();
                if (!TextUtils.isEmpty(pushid)) {
                    deviceParams.put("pushid", pushid);
                }
                String subcid = config.getSubCid();
                if (!TextUtils.isEmpty(subcid)) {
                    deviceParams.put("subcid", subcid);
                }
                String imsi = config.getImsi();
                if (!TextUtils.isEmpty(imsi)) {
                    deviceParams.put("imsi", imsi);
                }
                String uid = config.getUid();
                if (!TextUtils.isEmpty(uid)) {
                    deviceParams.put("uid", uid);
                }
                String logintype = config.getLoginType();
                if (!TextUtils.isEmpty(logintype)) {
                    deviceParams.put("logintype", logintype);
                }
                String cityid = config.getCityId();
                if (!TextUtils.isEmpty(cityid)) {
                    deviceParams.put("cityid", cityid);
                }
                String mno = config.getMno();
                if (!TextUtils.isEmpty(mno)) {
                    deviceParams.put("mno", mno);
                }
                String ps = config.getPs();
                if (!TextUtils.isEmpty(ps)) {
                    deviceParams.put("ps", ps);
                }

                // The extra fields are read only when the config object also implements
                // ExtendedDeviceParams; a plain config yields just the base fields above.
                if (config instanceof ExtendedDeviceParams) {

                    ExtendedDeviceParams extendedParams = (ExtendedDeviceParams)config;

                    String locate_city_id= extendedParams.getLocateCityId();
                    if (!TextUtils.isEmpty(locate_city_id)) {
                        deviceParams.put("locate_city_id", locate_city_id);
                    }
                    String local_source= extendedParams.getLocalSource();
                    if (!TextUtils.isEmpty(local_source)) {
                        deviceParams.put("local_source", local_source);
                    }
                    String iccid = extendedParams.getIccId();
                    if (!TextUtils.isEmpty(iccid)) {
                        deviceParams.put("iccid", iccid);
                    }
                    String apn = extendedParams.getApn();
                    if (!TextUtils.isEmpty(apn)) {
                        deviceParams.put("apn", apn);
                    }
                    String sc = extendedParams.getSc();
                    if (!TextUtils.isEmpty(sc)) {
                        deviceParams.put("sc", sc);
                    }
                    String oauid = extendedParams.getOauid();
                    if (!TextUtils.isEmpty(oauid)) {
                        deviceParams.put("oauid", oauid);
                    }
                    String uuid = extendedParams.getUuid();
                    if (!TextUtils.isEmpty(uuid)) {
                        deviceParams.put("uuid", uuid);
                    }
                    String dpid = extendedParams.getDpid();
                    if (!TextUtils.isEmpty(dpid)) {
                        deviceParams.put("dpid", dpid);
                    }
                    String app = extendedParams.getApp();
                    if (!TextUtils.isEmpty(app)) {
                        deviceParams.put("app", app);
                    }
                    String category = extendedParams.getCategory();
                    if (!TextUtils.isEmpty(category)) {
                        deviceParams.put("category", category);
                    }
                    
                    // Stored under "android_id", which differs from the getter's casing, unlike
                    // the other keys here.
                    String androidId = extendedParams.getAndroidId();
                    if(!TextUtils.isEmpty(androidId)){
                        deviceParams.put("android_id",androidId);
                    }
                }
            }
        } catch (Exception e) {
        }

        return deviceParams;
    }
}
