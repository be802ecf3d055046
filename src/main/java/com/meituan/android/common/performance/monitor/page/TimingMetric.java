/*
 * Report item holding one page's load durations, which toJson serializes into a timer record with
 * metrics and tags.
 */
package com.meituan.android.common.performance.monitor.page;

import com.meituan.android.common.performance.monitor.BaseEntity;
import com.meituan.android.common.performance.util.NetworkStatus;

import org.json.JSONException;
import org.json.JSONObject;

public class TimingMetric extends BaseEntity {

    private String name;
    private long gloadTime;
    private long tloadTime;

    public void setName(String name) {
        this.name = name;
    }

    public void setGloadTime(long gtime) {
        this.gloadTime = gtime;
    }

    public long getGloadTime() {
        return gloadTime;
    }

    public void setTloadTime(long tgtime) {
        this.tloadTime = tgtime;
    }

    public long getTloadTime() {
        return tloadTime;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", "timer");

            JSONObject meta = new JSONObject();
            // Zero durations are left out, so a page with only gload 350 gets just
            // mobile.view.gload.
            if (getGloadTime() > 0) {
                meta.put("mobile.view.gload", getGloadTime());
            }

            if (getTloadTime() > 0) {
                meta.put("mobile.view.tload", getTloadTime());
            }

            json.put("metrics", meta);

            JSONObject tags = new JSONObject();
            tags.put("pageName", name);
            String netName = NetworkStatus.getNetworkName();
            //网络类型
            tags.put("network", netName);

            json.put("tags", tags);

        } catch (JSONException e) {

        }
        // On a JSONException, the partly built object is still returned.
        return json;
    }
}
