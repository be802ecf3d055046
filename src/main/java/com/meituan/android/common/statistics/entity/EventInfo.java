/*
 * A mutable statistics event with public fields; toJson writes them into a flat JSON object whose
 * keys mostly match the field names.
 */
package com.meituan.android.common.statistics.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * 一条统计事件
 */
public class EventInfo {
    public EventName nm;
    public String val_cid;
    public String val_ref;
    public String req_id;
    public String refer_req_id;
    public Map<String, Object> val_lab;
    public Map<String, Object> tag;
    public int nt;
    public int isAuto;
    public EventLevel level;
    public long tm;

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // nm must be set; the JSON gets its getValue string, such as PV, not the enum name.
        json.put("nm", nm.getValue());
        json.put("val_cid", val_cid);
        json.put("val_ref", val_ref);
        json.put("req_id", req_id);
        json.put("refer_req_id", refer_req_id);
        // A null map becomes an empty object, so val_lab and tag are always present.
        json.put("val_lab", val_lab == null ? new JSONObject() : new JSONObject(val_lab));
        json.put("tag", tag == null ? new JSONObject() : new JSONObject(tag));
        json.put("nt", nt);
        // The key is lowercase isauto, unlike the field; level is not written at all.
        json.put("isauto", isAuto);
        json.put("tm", tm);
        return json;
    }
}
