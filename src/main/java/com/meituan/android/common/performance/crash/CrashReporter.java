/*
 * Turns crashes into uploadable CrashEntity records. start registers a Snare crash listener that
 * forwards each crash to reportCrash, which combines the crash log with values from the device
 * environment and queues the entity on a persistent "crash" uploader. isAvailable unregisters that
 * listener.
 */
package com.meituan.android.common.performance.crash;

import android.content.Context;
import android.text.TextUtils;

import com.meituan.android.common.performance.PerformanceAgent;
import com.meituan.android.common.performance.monitor.BaseModule;
import com.meituan.android.common.performance.report.DeviceEnvironment;
import com.meituan.android.common.performance.util.Logger;
import com.meituan.android.common.performance.util.PerfUtils;
import com.meituan.snare.CrashInfo;
import com.meituan.snare.CrashListener;
import com.meituan.snare.Snare;
import com.meituan.snare.SnareRegistry;

import java.util.UUID;

public class CrashReporter extends BaseModule {

    private Snare snare;
    private Context mContext;

    public CrashReporter(Context context) {
        this.mContext = context;
    }

    @Override
    public void init() {
        super.init();
        uploader.setCategory("crash");
        // Crash reports are marked persistent here; the CPU module sets no such flag.
        uploader.setPersistent(true);
    }

    @Override
    public boolean start() {

        final Snare.Builder builder = new Snare.Builder(mContext, new CrashListener() {
            @Override
            public void onCrash(CrashInfo crashInfo) {
                // Crashes caught by this listener carry no activity name, so the default name is
                // used, and they are reported with async true and foreground false.
                reportCrash(crashInfo.getLog(), PerformanceAgent.getEnvironment(), null, crashInfo.getGuid(), true, false);
            }
        });
        builder.setTag("performance");
        builder.setSnare(PerformanceAgent.getSnare());
        snare = builder.build();
        // snare stays null until start runs, and isAvailable unregisters whatever is held at that
        // moment.
        SnareRegistry.register(snare);
        return true;
    }

    @Override
    public boolean isAvailable() {
        SnareRegistry.unregister(snare);
        return true;
    }

    public void reportCrash(String log, final DeviceEnvironment env, String activityName, String guid, boolean async, boolean foreground) {
        // Without an environment nothing is reported, because the version and the other copied
        // fields come from it.
        if (env == null) {
            return;
        }
        CrashEntity entity = new CrashEntity();
        // Milliseconds are divided by 1000 with truncation, so 5,999 ms becomes 5 s.
        entity.setTimestamp(Long.valueOf(System.currentTimeMillis()) / 1000);
        entity.setLog(log);
        // A null or empty guid is replaced by a random UUID so each report stays identifiable.
        if (TextUtils.isEmpty(guid)) {
            entity.setGuid(UUID.randomUUID().toString());
        } else {
            entity.setGuid(guid);
        }
        entity.setCrashVersion(env.getAppVersion());
        entity.setUuid(env.getUuid() == null ? "" : env.getUuid());
        // 操作记录 + 出现crash的activity名
        StringBuilder sb = new StringBuilder();
        sb.append(PerfUtils.getActions());
        if (TextUtils.isEmpty(activityName)) {
            sb.append(PerfUtils.DEFAULT_ACTIVITY_NAME);
        } else {
            sb.append(activityName);
        }
        entity.setActivityName(sb.toString());

        entity.setOption(env.getReserved());
        entity.setForeground(foreground);
        entity.setPageId(env.getChannel());
        entity.setCost(env.getCityId());
        entity.setSourceTag(env.getOsVersion());
        entity.setPageUrl(env.getNetworkType());

        Logger.debug("CrashStatistics", entity.toString());
        uploader.offer(entity);
        // The async flag is passed to setEnabled after the entity has been queued.
        uploader.setEnabled(async);
    }
}
