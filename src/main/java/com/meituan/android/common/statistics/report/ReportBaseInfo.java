/*
 * Supplies the union id to the BaseMonitor base class by reading it once from StatisticsFacade and
 * keeping it; an empty or null result is fetched again on the next call, and null is returned as
 * "".
 */
package com.meituan.android.common.statistics.report;

import android.text.TextUtils;

import com.dianping.cache.BaseMonitor;
import com.meituan.android.common.statistics.StatisticsFacade;

public class ReportBaseInfo extends BaseMonitor {

    private String cachedValue;

    @Override
    protected String computeUnionId() {

        if(TextUtils.isEmpty(cachedValue)){
            cachedValue = StatisticsFacade.getUnionId();
        }

        return cachedValue == null ? "" : cachedValue;
    }

    protected ReportBaseInfo() {
        super(null, 0);
    }
}
