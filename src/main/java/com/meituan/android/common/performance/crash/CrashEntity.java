/*
 * Carries one crash report: the log, a guid, the activity trail, the app version and option text,
 * plus environment values copied in by CrashReporter. toJson emits a "crash" record with the
 * timestamp under "tm" and the report fields under "val". The uuid, pageId, cost, sourceTag,
 * pageUrl and foreground fields are kept on the object but are not written to the JSON.
 */
package com.meituan.android.common.performance.crash;

import com.meituan.android.common.performance.monitor.BaseEntity;
import com.meituan.android.common.performance.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashEntity extends BaseEntity {

    /**
     * Seconds, not milliseconds, as set by CrashReporter.
     */
    private long timestamp; //上报时间
    private String uuid; // 用户Id
    /**
     * CrashReporter fills pageId, cost, sourceTag and pageUrl with the channel, city id, OS
     * version and network type from the environment, in that order.
     */
    private String pageId;
    private long cost;
    private String sourceTag;
    private String pageUrl;
    private String log; // crash日志
    /**
     * Holds the recorded action trail followed by the activity name, not the name alone.
     */
    private String activityName; // crash时的activity
    private String crashVersion; // app版本名
    /**
     * Filled from DeviceEnvironment.getReserved.
     */
    private String option;
    private boolean foreground;
    private String guid;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public long getCost() {
        return cost;
    }

    public void setCost(long cost) {
        this.cost = cost;
    }

    public String getSourceTag() {
        return sourceTag;
    }

    public void setSourceTag(String sourceTag) {
        this.sourceTag = sourceTag;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    public boolean isForeground() {
        return foreground;
    }

    public void setForeground(boolean foreground) {
        this.foreground = foreground;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setTimestamp(long ts) {
        timestamp = ts;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public String getLog() {
        return log;
    }

    public String getOption() {
        return option;
    }

    public void setOption(String option) {
        this.option = option;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public String getActivityName() {
        return activityName;
    }

    public String getCrashVersion() {
        return crashVersion;
    }

    public void setCrashVersion(String crashVersion) {
        this.crashVersion = crashVersion;
    }

    @Override
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {

            obj.put("nm", "crash");
            obj.put("tm", getTimestamp());

            JSONObject val = new JSONObject();
            val.put("log", getLog());
            val.put("guid", getGuid());
            val.put("c_activity_name", getActivityName());
            val.put("crashVersion", getCrashVersion());
            val.put("option", getOption());
            obj.put("val", val);

        } catch (JSONException ignore) {
        }

        // Each toJson call passes the full JSON, crash log included, to Logger.debug.
        Logger.debug("CrashEntity", "" + obj.toString());
        return obj;
    }

    @Override
    public String toString() {
        // Used for the debug log in CrashReporter; it abbreviates field names and leaves out uuid,
        // option and the environment-derived fields.
        return "CrashEntity{" +
                "ts=" + timestamp +
                ", log='" + log + '\'' +
                ", crashActivityName='" + activityName + '\'' +
                ", cVersion='" + crashVersion + '\'' +
                ", guid='" + guid + '\'' +
                '}';
    }
}
