/*
 * Module that turns custom metric calls into CustomMetricEntity objects and queues them on the
 * inherited uploader, whose type init sets to "Customize". Run init before report, since dispatch
 * relies on the uploader.
 */
package com.meituan.android.common.performance.custom;

import android.text.TextUtils;

import com.meituan.android.common.performance.monitor.BaseModule;

import java.util.Map;

public class CustomMetricReporter extends BaseModule {

    @Override
    public void init() {
        super.init();
        uploader.setType("Customize");
    }

    @Override
    public boolean start() {
        return super.start();
    }

    @Override
    public boolean isAvailable() {
        return super.isAvailable();
    }

    public void report(String type, Map<String, Object> metrics, Map<String, Object> tags) {
        dispatch(type, metrics, tags);
    }

    private void dispatch(String type, Map<String, Object> metrics, Map<String, Object> tags) {
        // A report with an empty or null type, or with null metrics, is dropped without notice.
        // Null tags are accepted and only leave out the "tags" key.
        if (!TextUtils.isEmpty(type) && null != metrics) {
            CustomMetricEntity bodyEntity = new CustomMetricEntity();
            bodyEntity.setType(type);
            bodyEntity.setMetrics(metrics);
            bodyEntity.setTags(tags);
            uploader.offer(bodyEntity);
        }
    }

}
