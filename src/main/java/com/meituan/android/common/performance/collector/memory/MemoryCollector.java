/*
 * Samples the JVM heap in use on a shared TaskScheduler and hands each sample to the inherited
 * uploader under the "memory" category. start() sets the running flag and registers this listener,
 * and after that the scheduler calls execute(). execute() uses the time since the config timestamp
 * to decide whether to record. isAvailable() clears the flag and unregisters the listener. running
 * is volatile because both start()/isAvailable() and execute() read and write it.
 */
package com.meituan.android.common.performance.collector.memory;

import com.meituan.android.common.performance.config.PerformanceConfig;
import com.meituan.android.common.performance.monitor.BaseModule;
import com.meituan.android.common.performance.thread.TaskScheduler;

public class MemoryCollector extends BaseModule implements TaskScheduler.Listener {
    private MemoryUsage memoryUsage = new MemoryUsage();
    private volatile boolean running = false;

    @Override
    public void init() {
        super.init();
        uploader.setCategory("memory");
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public boolean start() {
        running = true;
        TaskScheduler scheduler = TaskScheduler.getInstance();
        scheduler.addTask(this);
        scheduler.start();
        return true;
    }

    @Override
    public boolean isAvailable() {
        // Stops sampling: running is cleared before the listener is removed, so any later
        // execute() returns false.
        running = false;
        TaskScheduler scheduler = TaskScheduler.getInstance();
        scheduler.removeTask(this);
        scheduler.stopIfIdle();
        return true;
    }

    private void recordSample(long offset, long memoryUsed){
        MemoryEntity memoryEntity = new MemoryEntity();
        memoryEntity.setOffset(offset);
        memoryEntity.setMemory(memoryUsed);
        uploader.offer(memoryEntity);
    }

    @Override
    public boolean execute() {
        // If the config is not loaded yet, this returns false but leaves running set, so a later
        // call can still sample. If the config is loaded but misses the sample or has the memory
        // switch off, running is cleared until start() is called again.
        if (running && PerformanceConfig.getInstance().isConfigLoaded()) {
            if (PerformanceConfig.getInstance().isSampleHit() && PerformanceConfig.getInstance().getSwitches().isMemory()) {
                long baseTimestamp = PerformanceConfig.getInstance().getTimestamp();
                // Elapsed milliseconds since the config timestamp. For example, 9200 gives 9 s,
                // and 9 % 3 == 0, so a sample is recorded at offset 9000; 7500 gives 7 s, so
                // nothing is recorded.
                long offSet = System.currentTimeMillis() - baseTimestamp;
                long memoryUsed = getMemoryUsed();
                // sampling ends after 121 s; beyond the first second samples are taken every 3 s, then every 10 s
                if (offSet > 121000L) {
                    running = false;
                    return false;
                } else if (offSet <= 1000L) {
                    // Each call in the first second records at offset 0, so several samples may
                    // share that offset.
                    recordSample(0L, memoryUsed);
                    return true;
                } else if (offSet <= 31000L) {
                    long offSetInSeconds = offSet / 1000L;
                    if (offSetInSeconds % 3 == 0) {
                        recordSample(offSetInSeconds * 1000, memoryUsed);
                    }
                    return true;
                } else {
                    // Integer division truncates, so each call made during a matching second
                    // records again. For example, 50400 ms gives a sample at 50000, while 45000 ms
                    // is skipped.
                    long offSetInSeconds = offSet / 1000L;
                    if (offSetInSeconds % 10 == 0) {
                        recordSample(offSetInSeconds * 1000, memoryUsed);
                    }
                    return true;
                }
            } else {
                running = false;
            }
        }
        return false;
    }

    @Override
    public boolean isEnabled() {
        return running;
    }

    /**
     * Heap in use, in KiB, as computed by MemoryUsage.
     */
    protected long getMemoryUsed() {
        return memoryUsage.getUsedMemory();
    }
}
