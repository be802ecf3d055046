/*
 * Periodic CPU-sampling task driven by the shared TaskScheduler. Each execute call checks the
 * running flag, the loaded configuration, the sampling result and the CPU switch, then measures
 * the app CPU rate and queues a CpuEntity on the "cpu" uploader. Recording follows a schedule
 * keyed to the time elapsed since the configuration timestamp. A sampling miss, a disabled switch,
 * an exception or passing 120 s clears running, while an unloaded configuration only skips that
 * call.
 */
package com.meituan.android.common.performance.cpu;

import com.meituan.android.common.performance.config.PerformanceConfig;
import com.meituan.android.common.performance.monitor.BaseModule;
import com.meituan.android.common.performance.thread.TaskScheduler;
import com.meituan.android.common.performance.util.Logger;
import com.meituan.android.common.performance.util.NumberUtils;

public class CpuStatistics extends BaseModule implements TaskScheduler.Listener {

    private volatile boolean running = false;
    private CpuInfo cpuInfo;

    public CpuStatistics() {
        cpuInfo = new CpuInfo();
    }

    @Override
    public void init() {
        super.init();
        uploader.setCategory("cpu");
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public boolean start() {
        this.running = true;
        if (!isRunning()) {
            this.running = false;
            return false;
        }
        // Registers this listener with the singleton scheduler and starts it.
        TaskScheduler taskScheduler = TaskScheduler.getInstance();
        taskScheduler.addTask(this);
        taskScheduler.start();
        return true;
    }

    @Override
    public boolean isAvailable() {
        // Clears running so any later execute returns false at once, then stops the shared
        // scheduler; CpuMonitor.release calls this before release.
        this.running = false;
        TaskScheduler taskScheduler = TaskScheduler.getInstance();
        taskScheduler.addTask(this);
        taskScheduler.stop();
        return true;
    }

    private void recordCpu(long offset, double appCpuRate) {
        CpuEntity entity = new CpuEntity();
        entity.setOffset(offset);
        entity.setCpuRate(appCpuRate);

        uploader.offer(entity);
    }

    @Override
    public boolean execute() {

        if (!running) {
            return false;
        }
        if (!PerformanceConfig.getInstance().isConfigLoaded()) {
            return false;
        }

        // 抽样命中且总开关打开
        if (PerformanceConfig.getInstance().isSampleHit() && PerformanceConfig.getInstance().getSwitches().isCpu()) {
            try {

                long ts = PerformanceConfig.getInstance().getTimestamp();

                long span = System.currentTimeMillis() - ts;

                // 超过120秒停止采集；1秒内立即记录；31秒内每3秒记录一次；之后每10秒记录一次
                if (span > 120 * 1000) {
                    running = false;
                    return false;
                } else {
                    // The measurement blocks about 360 ms inside CpuInfo, and sec is computed from
                    // the span taken before that delay.
                    double appCpuRate = getCpuRate();
                    if (span <= 1000) {
                        recordCpu(0, appCpuRate);
                        return true;
                    } else if (span <= 31 * 1000) {
                        long sec = span / 1000;
                        if (sec % 3 == 0) {
                            recordCpu(sec * 1000, appCpuRate);
                        }
                    } else {
                        long sec = span / 1000;
                        if (sec % 10 == 0) {
                            recordCpu(sec * 1000, appCpuRate);
                        }
                    }
                }
                return true;

            } catch (Throwable e) {
                running = false;
                Logger.error("CpuStatistics", "CpuStatistics - execute : " + e.getMessage());
            }
        } else {
            running = false;
        }

        return false;
    }

    @Override
    public boolean isEnabled() {
        return running;
    }

    public double getCpuRate() {
        return NumberUtils.round(cpuInfo.getAppCpuRate());
    }
}
