/*
 * Carries one page's or session's traffic split and serializes it as a "timer" record, with the
 * byte counts in metrics and the page name in tags.
 */
package com.meituan.android.common.performance.collector.traffic;

import com.meituan.android.common.performance.monitor.BaseEntity;
import com.meituan.android.common.performance.util.Logger;

import org.json.JSONObject;

public class TrafficEntity extends BaseEntity {
    private long businessTraffic;
    private long imgTraffic;
    private long businessFlagTraffic;
    private long imgFlagTraffic;
    private String name;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setBusinessFlagTraffic(long businessFlagTraffic) {
        this.businessFlagTraffic = businessFlagTraffic;
    }

    public void setBusinessTraffic(long businessTraffic) {
        this.businessTraffic = businessTraffic;
    }

    public void setImgTraffic(long imgTraffic) {
        this.imgTraffic = imgTraffic;
    }

    public void setImgFlagTraffic(long imgFlagTraffic) {
        this.imgFlagTraffic = imgFlagTraffic;
    }

    @Override
    public JSONObject toJson() {
        JSONObject params = new JSONObject();
        try {
            params.put("type", "timer");
            JSONObject metrics = new JSONObject();
            // Flag and image metrics are written only when positive, so zero or negative values
            // from TrafficCollector drop out; business traffic is always written.
            if (businessFlagTraffic > 0) {
                metrics.put("mobile.business.flagTraffic", businessFlagTraffic);
            }
            if (imgFlagTraffic > 0) {
                metrics.put("mobile.img.flagTraffic", imgFlagTraffic);
            }
            metrics.put("mobile.business.traffic", businessTraffic);
            if (imgTraffic > 0) {
                metrics.put("mobile.img.traffic", imgTraffic);
            }
            params.put("metrics", metrics);

            JSONObject tags = new JSONObject();
            // With a null name, org.json's put removes the key, so pageName is absent.
            tags.put("pageName", getName());
            params.put("tags", tags);
        } catch (Throwable e) {
            Logger.error("TrafficEntity", e.toString());
        }
        return params;
    }
}
