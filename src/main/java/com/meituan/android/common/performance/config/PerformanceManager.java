/*
 * Starts the SDK once per process and applies the server configuration to the monitors. start()
 * creates a Handler, schedules a 90-second timeout message (what 2), gives PerformanceConfig the
 * token and uuid, and registers a callback that posts message 1 carrying the load result. It then
 * starts the fetch and flushes the queues. On message 1, the timeout is cancelled. A failed load
 * or a sampling miss releases the whole agent; otherwise each monitor whose switch is off is
 * released and the ReleaseListeners are called. If the timeout fires first and no config is
 * loaded, the agent is released.
 */
package com.meituan.android.common.performance.config;

import android.os.Handler;
import android.os.Message;

import com.meituan.android.common.performance.PerformanceAgent;
import com.meituan.android.common.performance.cpu.CpuMonitor;
import com.meituan.android.common.performance.crash.CrashMonitor;
import com.meituan.android.common.performance.fps.ScrollTracker;
import com.meituan.android.common.performance.collector.memory.NetworkMonitor;
import com.meituan.android.common.performance.monitor.page.MemoryMonitor;
import com.meituan.android.common.performance.collector.traffic.ViewMonitor;
import com.meituan.android.common.performance.queue.PerfQueueManagers;
import com.meituan.android.common.performance.report.BootstrapHelper;
import com.meituan.android.common.performance.report.DeviceEnvironment;
import com.meituan.android.common.performance.util.Logger;

import java.util.LinkedList;
import java.util.List;

/**
 * 性能监控SDK整体流程起始控制类
 *
 * */

public class PerformanceManager {

    /**
     * This is the callback's success flag, not the server's sampling decision; that decision is
     * read from PerformanceConfig.isSampleHit().
     */
    private static volatile boolean sampleHit;
    /**
     * Once set, later start() calls do nothing.
     */
    private static volatile boolean started;
    /**
     * Called only after a loaded config with a sampling hit has been applied.
     */
    private static List<ReleaseListener> callbacks = new LinkedList();
    /**
     * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that calls start(), and that thread must have a Looper.
     */
    private static Handler mHandler;

    /**
     * 开始收集数据。
     * 开始收集数据前会先从服务器拉取配置，根据配置项生效性能数据。
     * 从服务器拉取配置失败、超时或未命中采样会关闭所有性能SDK功能。
     * @param environment 环境变量
     */
    public static void start(DeviceEnvironment environment) {
        if (!started) {
            started = true;
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // Message 1 is posted by the config callback after a fetch attempt finishes.
                    if (msg.what == 1) {
                        if (mHandler != null) {
                            // Cancels the pending timeout so it cannot release the agent after the
                            // config has been applied.
                            mHandler.removeMessages(2);
                        }
                        if (sampleHit) {
                            Logger.debug("PerformanceManager", "拉取配置成功");
                            if (!PerformanceConfig.getInstance().isSampleHit()) {
                                Logger.debug("PerformanceManager", "isSampleHit==false 关闭所有采样服务");
                                PerformanceAgent.release();
                            } else {
                                // Each switch that is off releases the monitor paired with it in
                                // these four checks; monitors whose switch is on keep running.
                                if (!PerformanceConfig.getInstance().getSwitches().isFps()) {// 关闭FPS服务
                                    Logger.debug("PerformanceManager", "isFps==false 关闭fps服务");
                                    ScrollTracker.release();
                                }
                                if (!PerformanceConfig.getInstance().getSwitches().isLoadTime()) {// 关闭MemoryMonitor服务
                                    Logger.debug("PerformanceManager", "isLoadTime==false 关闭loadTime服务");
                                    MemoryMonitor.release();
                                }
                                if (!PerformanceConfig.getInstance().getSwitches().isPage()) {// 关闭AppTimeMonitor服务
                                    Logger.debug("PerformanceManager", "isAppTime==false 关闭appTime服务");
                                    com.meituan.android.common.performance.monitor.page.CpuMonitor.release();
                                }
                                if (!PerformanceConfig.getInstance().getSwitches().isTraffic()) {// 关闭ViewMonitor服务
                                    ViewMonitor.release();
                                }


                                // These four calls run on every applied config, regardless of the
                                // switches.
                                CpuMonitor.getInstance().releaseIfDisabled();
                                NetworkMonitor.getInstance().releaseIfIdle();
                                CrashMonitor.getInstance().reset();
                                BootstrapHelper.getInstance().flush();

                                // Listeners added after this point are not called, because message
                                // 1 is handled only once per fetch.
                                if (callbacks != null) {
                                    for (ReleaseListener listener : callbacks) {
                                        if (listener != null) {
                                            listener.onRelease();
                                        }
                                    }
                                }
                            }
                        } else {
                            Logger.debug("PerformanceManager", "拉取配置失败，关闭所有采样服务");
                            PerformanceAgent.release();
                        }
                    } else if (msg.what == 2) {
                        // The timeout releases the agent only if no response has been applied
                        // within 90 seconds.
                        if (!(PerformanceConfig.getInstance().isConfigLoaded())) {
                            Logger.debug("PerformanceManager", "拉取配置超时，关闭所有采样服务");
                            PerformanceAgent.release();
                        }
                    }

                }
            };
            // 90秒过期，关闭所有采集
            Message message = new Message();
            message.what = 2;
            if (mHandler != null) {
                // The delay is 90 * 1000 = 90000 ms.
                mHandler.sendMessageDelayed(message, 90 * 1000);
            }

            // 获取性能采集配置
            PerformanceConfig config = PerformanceConfig.getInstance();
            config.setToken(environment.getToken());
            // A null uuid is replaced so the deviceId request parameter is never null.
            config.setUuid(environment.getUuid() == null ? "" : environment.getUuid());
            // An existing listener is kept. In that case this callback is not installed, message 1
            // is never posted, and only the timeout acts.
            if (config.getListener() == null) {
                config.setListener(new PerformanceConfig.ConfigCallback() {
                    @Override
                    public void onConfigLoaded(boolean success) {
                        if (mHandler != null) {
                            // Set before posting, so handleMessage reads this fetch's result.
                            sampleHit = success;
                            Message message = new Message();
                            message.what = 1;
                            mHandler.sendMessage(message);
                        }
                    }
                });
            }
            // Started only after the listener is in place, so the result is always delivered.
            config.start();

            PerfQueueManagers.getInstance().flush();
        }
    }

    /**
     * 添加配置生效回调
     *
     * @param call callback
     */
    public static void addReleaseCallback(ReleaseListener call) {
        // Adds to a plain LinkedList. The listener is called only if message 1 is handled after it
        // was added.
        if (callbacks != null) {
            callbacks.add(call);
        }
    }
}
