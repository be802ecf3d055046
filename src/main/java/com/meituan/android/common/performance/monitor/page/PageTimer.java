/*
 * Per-page load timer. Callers set startTime and the gload and tload uptimes, and end turns these
 * into durations and offers a TimingMetric to the queue obtained in init.
 */
package com.meituan.android.common.performance.monitor.page;

import com.meituan.android.common.performance.monitor.BaseReporter;

import java.util.ArrayList;

class PageTimer extends BaseReporter {

    protected String name;

    protected long startTime;
    protected volatile long tloadTime;
    protected long gloadTime;

    private ArrayList<String> pendingItems = new ArrayList<>();

    public PageTimer(String pageName) {
        name = pageName;
    }

    @Override
    public void init() {
        super.init();
        // setType needs uploader, so it must follow super.init.
        uploader.setType("loadTime");
    }

    public void end() {
        reportTiming();
    }

    private void reportTiming() {
        if (startTime != 0) {
            // Durations are clamped at 0. With start 1000 and gload 1350, glt is 350; an unset
            // gload of 0 gives -1000, which becomes 0.
            long glt = gloadTime - startTime;
            if (glt < 0) glt = 0;
            long tlt = tloadTime - startTime;
            if (tlt < 0) tlt = 0;

            // Nothing is sent or reset when neither time was stamped.
            if (glt == 0 && tlt == 0) {
                return;
            }

            TimingMetric tm = new TimingMetric();
            tm.setName(name);
            tm.setGloadTime(glt);
            tm.setTloadTime(tlt);

            uploader.offer(tm);

            // The reset makes a second end do nothing until startTime is set again.
            startTime = 0;
            gloadTime = 0;
            tloadTime = 0;
            pendingItems.clear();
        }
    }

}
