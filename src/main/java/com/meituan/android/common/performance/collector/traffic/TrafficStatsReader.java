/*
 * Returns the bytes received plus sent by this process's uid, read from TrafficStats, or -1 when
 * either count is unavailable.
 */
package com.meituan.android.common.performance.collector.traffic;

import android.net.TrafficStats;

public class TrafficStatsReader {

    private int uid;

    public TrafficStatsReader() {
        this.uid = getUid();
    }

    public int getUid() {
        return android.os.Process.myUid();
    }

    public long getTraffic() {
        // A uid of 0 or -1 is looked up again on every read.
        if (uid == 0 || uid == -1) {
            uid = getUid();
        }
        long rx = TrafficStats.getUidRxBytes(uid);
        long tx = TrafficStats.getUidTxBytes(uid);
        if (rx == -1 || tx == -1) {
            return -1L;
        } else {
            return rx + tx;
        }
    }
}
