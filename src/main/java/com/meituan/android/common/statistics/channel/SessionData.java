/*
 * Represents one reporting channel: it builds page-view events, stamps them and writes them to the
 * shared event store through its EventReporter. logPageView fills an EventInfo with page context
 * from StrategyCache and tags from TagProvider, then commitEvent checks the enable switch and
 * serializes the event on the calling thread. The storage step runs on the BackgroundBus: it moves
 * lat and lng from the environment into the event body, inserts a record, may start a report by
 * level, and can mirror the event to the debug uploader.
 */
package com.meituan.android.common.statistics.channel;

import android.text.TextUtils;

import com.meituan.android.common.statistics.BackgroundBus;
import com.meituan.android.common.statistics.storage.EventStore;
import com.meituan.android.common.statistics.cache.SessionInfo;
import com.meituan.android.common.statistics.cache.StrategyCache;
import com.meituan.android.common.statistics.entity.EventInfo;
import com.meituan.android.common.statistics.entity.EventLevel;
import com.meituan.android.common.statistics.entity.EventName;
import com.meituan.android.common.statistics.json.DebugUploader;
import com.meituan.android.common.statistics.tag.TagProvider;
import com.meituan.android.common.statistics.util.MapFormatter;
import com.meituan.android.common.statistics.util.StatLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionData {

    /**
     * The channel name produced by EventReporter.getChannel, written into every stored record.
     */
    private String category;
    /**
     * Channel-specific parameters; in both merges below they are applied after the environment, so
     * they override it on equal keys.
     */
    private Map<String,String> customParams;
    private long lastEventId;
    private EventReporter manager;

    public SessionData(String key, EventReporter evManager) {
        this.category = key;
        this.customParams = new ConcurrentHashMap<>();
        this.manager = evManager;
    }

    public String getCategory() {

        return category;
    }

    @Deprecated
    public String getParamsString() {

        // The TreeMap sorts keys, so the formatted string has a stable order. lat and lng are
        // dropped because persistEvent stores them in the event body instead.
        Map mergerMaps = new TreeMap();
        mergerMaps.putAll(manager.getEnvironment());
        mergerMaps.putAll(customParams);
        mergerMaps.remove("lat");
        mergerMaps.remove("lng");
        return MapFormatter.format(mergerMaps);

    }

    /**
     * Returns a new HashMap, so callers may remove entries without affecting shared state. Any
     * Throwable is swallowed and whatever had been merged so far is returned.
     */
    public Map<String ,String> getCommonParams(){
        Map<String ,String> result = new HashMap<>();
        try {
            result.putAll(manager.getEnvironment());
            result.putAll(customParams);
        }catch (Throwable ex){}

        return result;
    }

    public void logPageView(String activityName, String cid, Map<String,Object> lab_value){

        // Page views reported this way always go out at URGENT level with an isAuto value of 7.
        logAutoPageView(activityName,cid,lab_value,7);

    }

    private void logAutoPageView(String activityName, String cid, Map<String,Object> lab_value,int isAuto){

        logPageViewEvent(activityName,cid, lab_value,EventLevel.URGENT,isAuto);

    }

    private void logPageViewEvent(String activityName, String cid, Map<String,Object> lab_value,EventLevel level,int isAuto){

        EventInfo ev = new EventInfo();
        ev.val_lab = lab_value;
        ev.nm = EventName.PAGE_VIEW;
        ev.val_cid = cid;
        fillEventInfo(activityName,ev);
        ev.nt = 1;
        ev.isAuto = isAuto;
        ev.level = level;
        ev.tag = getTags();
        commitEvent(ev);
    }

    private Map<String,Object> getTags(){

        return TagProvider.getInstance().getCurrentTags();

    }

    /**
     * The event is stamped and turned into JSON here on the caller's thread, before the background
     * step runs. It is dropped with a log message when the switch is off or when nm is missing.
     */
    private void commitEvent(final EventInfo eventInfo){

        try {
            if (!manager.getChannelConfig().isEnabled()) {
                StatLogger.e("statistics", "Channel - write New: switch is off.");
                return;
            }
            if (eventInfo == null || eventInfo.nm == null) {
                StatLogger.e("statistics", "Channel - write: eventInfo is null or eventInfo.nm is null .");
                return;
            }
            eventInfo.tm = System.currentTimeMillis();
            persistEvent(eventInfo.level, eventInfo.toJson());
        } catch (Exception e) {
            StatLogger.logException("statistics", "Channel - write:" + e.getMessage(), e);
        }
    }

    /**
     * Runs on the BackgroundBus thread. The environment is read there, at write time, rather than
     * when the event was created.
     */
    private void persistEvent(final EventLevel level, final JSONObject eventObj) {

        BackgroundBus.getInstance().post(new Runnable() {
            @Override
            public void run() {

                Map<String, String> environment = getCommonParams();
                try {
                    // Location is copied into the event body and then removed from the
                    // environment, so it is stored with each event rather than in the shared
                    // environment string.
                    eventObj.put("lat", environment.get("lat"));
                    eventObj.put("lng", environment.get("lng"));
                } catch (JSONException e) {
                    StatLogger.logException("statistics", "Channel - commitEvs:" + e.toString(), e);
                }
                environment.remove("lat");
                environment.remove("lng");
                String evStringData = eventObj.toString();
                if (TextUtils.isEmpty(evStringData)) {
                    StatLogger.e("statistics", "Channel - commitEvs: eventObj is empty.");
                    return;
                }
                String evSysEnvironment = MapFormatter.format(environment);
                if (TextUtils.isEmpty(evSysEnvironment)) {
                    StatLogger.e("statistics", "Channel - commitEvs: environment is empty.");
                    return;
                }
                // A null level is stored as 3; otherwise the level's own value is used.
                EventStore.EventRecord record = new EventStore.EventRecord(getCategory(), evSysEnvironment, evStringData, level == null ? 3 : level.getValue(), System.currentTimeMillis(), 0);

                manager.getEventStore().insert(record);

                // The id is read only after insert, so it reflects the id of the stored record.
                lastEventId = record.getId();
                triggerByLevel(level);

                if (DebugUploader.getInstance().isEnabled()) {
                    try {
                        // Builds the debug payload from the sorted parameter string, which already
                        // lacks lat and lng, plus the category and a one-element evs array holding
                        // this event.
                        JSONObject jsonUpload = new JSONObject(getParamsString());
                        jsonUpload.put("category", getCategory());
                        JSONArray evs = new JSONArray();
                        JSONObject ev = new JSONObject(evStringData);
                        evs.put(ev);
                        jsonUpload.put("evs", evs);
                        DebugUploader.getInstance().upload(jsonUpload);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * IMMEDIATE asks the scheduler to report that level's value and ALL asks for a full report;
     * any other level starts no report from here. The enable switch is checked again because it
     * may have changed since commitEvent ran.
     */
    private void triggerByLevel(EventLevel level) {

        if (!manager.getChannelConfig().isEnabled()) {
            return;
        }

        switch (level) {
            case IMMEDIATE:
                manager.getScheduler().reportLevel(level.getValue());
                break;
            case ALL:
                manager.getScheduler().reportAll();
                break;
        }
    }

    /**
     * Takes the page context for the named activity, or the current one when no name is given or
     * none is cached for it. Only fields the caller left empty are filled, so a cid passed to
     * logPageView wins. An explicit "undefined" in ref or refer_req_id is cleared to an empty
     * string instead of being replaced.
     */
    private void fillEventInfo(String activityName,EventInfo ev){

        StrategyCache mStrategyCache = StrategyCache.getInstance();

        SessionInfo cache;

        if(TextUtils.isEmpty(activityName)){
            cache = mStrategyCache.getCurrentStrategy();
        }else {
            cache = mStrategyCache.getStrategy(activityName);
        }
        //找不到就用当前的兜底
        if(cache == null){
            cache = mStrategyCache.getCurrentStrategy();
        }

        if(cache == null || ev == null){
            return;
        }

        if (TextUtils.isEmpty(ev.val_cid)) {
            ev.val_cid = cache.getCid();
        }
        if (TextUtils.isEmpty(ev.val_ref)) {
            ev.val_ref = cache.getRef();
        }else if("undefined".equals(ev.val_ref)){
            ev.val_ref = "";
        }
        if (TextUtils.isEmpty(ev.req_id)) {
            ev.req_id = cache.getReqId();
        }
        if (TextUtils.isEmpty(ev.refer_req_id)) {
            ev.refer_req_id = cache.getReferReqId();
        }else if("undefined".equals(ev.refer_req_id)){
            ev.refer_req_id = "";
        }

    }

}
