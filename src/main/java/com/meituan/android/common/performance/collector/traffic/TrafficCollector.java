/*
 * Measures network bytes per page and per session and splits them into image and business traffic.
 * Page-level calls only post messages to a Handler on BootstrapHelper's looper, and that handler
 * resets and reads page state, so baselines, flag snapshots and the page name change in the order
 * the messages were sent. Page figures go to the uploader when a page stops. Session figures are
 * saved to TrafficSessionStore, and are also returned from getBody(), which works on the session
 * baseline directly.
 */
package com.meituan.android.common.performance.collector.traffic;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.meituan.android.common.performance.report.BootstrapHelper;
import com.meituan.android.common.performance.report.ReportItem;
import com.meituan.android.common.performance.report.TrafficSessionStore;
import com.meituan.android.common.performance.monitor.BaseModule;

import java.util.List;

class TrafficCollector extends BaseModule implements ReportItem {

    private Handler handler;
    private volatile String activity;

    /**
     * Snapshots of uid traffic and the image total, taken on message 2; both are reset to 0 with
     * each page baseline.
     */
    private long businessFlagTraffic;
    private long imgFlagTraffic;

    /**
     * Baselines taken at page start (message 0) and at each getBody() call. The session pair stays
     * 0 until getBody() first runs, so early session deltas cover the full totals.
     */
    private long pageBaseTraffic, pageBaseCounter;
    private long sessionBaseTraffic, sessionBaseCounter;

    private TrafficStatsReader trafficStats = new TrafficStatsReader();

    @Override
    public void init() {
        super.init();
        uploader.setCategory("traffic");
        BootstrapHelper.getInstance().register(this);
        Looper looper = BootstrapHelper.getInstance().getLooper();
        // With no looper no handler is made, and every method that posts a message does nothing.
        if (looper != null) {
            handler = new Handler(looper) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg == null) {
                        return;
                    }
                    switch (msg.what) {
                        case 0:
                            resetPage(trafficStats.getTraffic(), ByteCounter.getInstance().getTotal());
                            break;
                        case 1:
                            recordPageTraffic();
                            recordSessionTraffic();
                            break;
                        case 2:
                            // A flag snapshot is taken only when the name in the message matches
                            // the current page; a message naming another page changes nothing.
                            if (msg.obj instanceof CharSequence) {
                                if (TextUtils.equals((CharSequence) msg.obj, activity)) {
                                    businessFlagTraffic = trafficStats.getTraffic();
                                    imgFlagTraffic = ByteCounter.getInstance().getTotal();
                                }
                            }
                            break;
                        case 3:
                            if (msg.obj instanceof String) {
                                activity = (String) msg.obj;
                            }
                            break;
                    }
                }
            };
            // reset base traffic
            handler.sendEmptyMessage(0);
        }
    }

    public void setActivity(String name) {
        if (handler != null) {
            Message message = Message.obtain();
            message.what = 3;
            message.obj = name;
            handler.sendMessage(message);
        }
    }

    @Override
    public boolean start() {
        if (handler != null) {
            handler.sendEmptyMessage(0);
        }
        return true;
    }

    @Override
    public boolean isAvailable() {
        if (handler != null) {
            handler.sendEmptyMessage(1);
        }
        return true;
    }

    private void recordPageTraffic() {
        long traffic = trafficStats.getTraffic();
        // TrafficStatsReader returns -1 when counts are unavailable, and nothing is recorded in
        // that case.
        if (traffic > 0) {
            // Example: base 1000, now 6000, image delta 2000 gives business = 5000 - 2000 = 3000.
            // If no flag snapshot arrived since the reset, businessFlag comes out negative,
            // imgFlag is not positive so it is not subtracted, and TrafficEntity omits both.
            long businessFlag = businessFlagTraffic - pageBaseTraffic;
            long business = traffic - pageBaseTraffic;
            long imgTotal = ByteCounter.getInstance().getTotal() - pageBaseCounter;
            long imgFlag = imgFlagTraffic - pageBaseCounter;
            if (imgTotal > 0) {
                business -= imgTotal;
            }
            if (imgFlag > 0) {
                businessFlag -= imgFlag;
            }
            // Nothing is uploaded when image bytes equal or exceed the whole delta.
            if (business > 0) {
                TrafficEntity entity = new TrafficEntity();
                entity.setName(activity);
                entity.setBusinessTraffic(business);
                entity.setBusinessFlagTraffic(businessFlag);
                entity.setImgFlagTraffic(imgFlag);
                entity.setImgTraffic(imgTotal);
                uploader.offer(entity);
            }
        }
    }

    private void recordSessionTraffic() {
        long traffic = trafficStats.getTraffic();
        if (traffic > 0) {
            long business = traffic - sessionBaseTraffic;
            long img = ByteCounter.getInstance().getTotal() - sessionBaseCounter;
            if (img > 0) {
                business -= img;
            }
            if (business > 0) {
                TrafficEntity entity = new TrafficEntity();
                entity.setName("session");
                entity.setBusinessTraffic(business);
                entity.setImgTraffic(img);
                // Stored rather than uploaded; getUrl() later reads the stored strings and send()
                // clears them.
                TrafficSessionStore.saveSession(entity.toJson().toString());
            }
        }
    }

    @Override
    public String getBody() {
        long traffic = trafficStats.getTraffic();
        long imgTraffic = ByteCounter.getInstance().getTotal();
        long business = traffic - sessionBaseTraffic;
        long img = imgTraffic - sessionBaseCounter;
        // The baseline moves to the current readings, so each call reports only traffic since the
        // previous call. It returns null when no business bytes remain.
        resetSession(traffic, imgTraffic);
        if (img > 0) {
            business -= img;
        }
        String note = null;
        if (business > 0) {
            TrafficEntity entity = new TrafficEntity();
            entity.setName("session");
            entity.setBusinessTraffic(business);
            entity.setImgTraffic(img);
            note = entity.toJson().toString();
        }
        return note;
    }

    private void resetPage(long traffic, long counter) {
        pageBaseTraffic = traffic;
        businessFlagTraffic = 0L;
        pageBaseCounter = counter;
        imgFlagTraffic = 0L;
    }

    private void resetSession(long traffic, long counter) {
        sessionBaseTraffic = traffic;
        sessionBaseCounter = counter;
    }

    @Override
    public String getType() {
        return "tsd";
    }

    @Override
    public void send() {
        TrafficSessionStore.clearSessions();
    }

    @Override
    public String getUrl() {
        // Returns only the first stored session, or null when none is stored.
        List<String> sessions = TrafficSessionStore.loadSessions();
        return sessions.size() > 0 ? sessions.get(0) : null;
    }

    @Override
    public void release() {
        super.release();
        BootstrapHelper.getInstance().unregister(this);
    }
}
