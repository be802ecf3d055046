/*
 * Plain data holder for one ANR entry, extending BaseEntity. It has fourteen fields, each with a
 * getter and setter that only read or assign. There is no validation, copying or defaulting beyond
 * Java's own: null for the strings, 0 for the two longs.
 */
package com.meituan.android.common.performance.entity.anr;

import com.meituan.android.common.performance.monitor.BaseEntity;

/**
 * One ANR as stored in tb_anr: main thread stack, other threads, traces, the pages at the time.
 */
public class AnrRecord extends BaseEntity {
    /**
     * Every String field starts as null and may be set to null; nothing here checks format or
     * length.
     */
    private String version;
    private String guid;
    private String activity;
    private String error;
    private String desc;
    private String trace;
    private String other;
    private String main;
    /**
     * A long with no unit fixed by this class; it stays 0 until set.
     */
    private long timestamp;
    /**
     * A separate field from activity; both are free-form strings that this class never relates to
     * each other.
     */
    private String activitys;
    private String channel;
    /**
     * Held as a long, unlike most other fields, so an unset value reads as 0 rather than null.
     */
    private long city;
    private String network;
    private String uuid;

    public String getVersion() {
        return version;
    }

    /**
     * Each setter stores the reference as given, so a caller that later changes its own variable
     * does not affect the record.
     */
    public void setVersion(String version) {
        this.version = version;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getActivity() {
        return activity;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getTrace() {
        return trace;
    }

    public void setTrace(String trace) {
        this.trace = trace;
    }

    public String getOther() {
        return other;
    }

    public void setOther(String other) {
        this.other = other;
    }

    public String getMain() {
        return main;
    }

    public void setMain(String main) {
        this.main = main;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getActivitys() {
        return activitys;
    }

    public void setActivitys(String activitys) {
        this.activitys = activitys;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public long getCity() {
        return city;
    }

    public void setCity(long city) {
        this.city = city;
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
