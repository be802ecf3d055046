/*
 * Process-wide entry point that validates one startup call on the main thread and keeps the
 * application context, device environment and crash handler in static fields. It then initializes
 * and starts the monitors chosen by a Config bitmask and finally starts PerformanceManager. Later
 * calls to initialize return at once while the initialized flag is set. release clears that flag
 * and tears down a set of the monitors. report forwards custom events to EventReporter only once
 * setup has produced a context and EventReporter is ready.
 */
package com.meituan.android.common.performance;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.meituan.android.common.performance.config.PerformanceManager;
import com.meituan.android.common.performance.crash.CrashMonitor;
import com.meituan.android.common.performance.custom.EventReporter;
import com.meituan.android.common.performance.monitor.page.ApiConfig;
import com.meituan.android.common.performance.fps.ScrollTracker;
import com.meituan.android.common.performance.net.ReportApiRetrofit;
import com.meituan.android.common.performance.report.BootstrapHelper;
import com.meituan.android.common.performance.report.DeviceEnvironment;
import com.meituan.android.common.performance.tracker.ActivityTracker;
import com.meituan.android.common.performance.util.ActivityMonitor;
import com.meituan.android.common.performance.util.PerfUtils;
import com.meituan.snare.SnareHandler;

import java.lang.ref.WeakReference;
import java.util.Map;

public class PerformanceAgent {
    /**
     * Set only by initialize and never cleared; a non-null value is what report and release test
     * to decide that setup has run.
     */
    private static volatile Context mContext = null;
    private static volatile boolean initialized = false;
    /**
     * Holds the environment from the first successful setup; later arguments do not replace it.
     */
    private static volatile DeviceEnvironment environment;
    /**
     * Held weakly, so getSnare can return null once the handler is collected, even though
     * initialize stored it.
     */
    private static volatile WeakReference<SnareHandler> snareRef;

    public static Context getContext() {
        return mContext;
    }

    public static DeviceEnvironment getEnvironment() {
        return environment;
    }

    public static SnareHandler getSnare() {
        return snareRef == null ? null : snareRef.get();
    }


    /**
     * Convenience overload: after its own null check it delegates with no crash handler and a null
     * Config, which the full overload replaces with the defaults.
     */
    public static void initialize(Application application, DeviceEnvironment deviceEnvironment) {
        if (deviceEnvironment == null) {
            throw new IllegalStateException("environment null");
        }
        initialize(application, deviceEnvironment, null, null);
    }

    public static void initialize(Application application, DeviceEnvironment deviceEnvironment, SnareHandler snare, Config config) {
        // The flag is set after validation, so an initialize call that throws leaves a later,
        // valid call free to run.
        if (initialized) {
            return;
        }
        // The checks after the early return run in this order, so the first failure decides the
        // message: wrong thread, then null application, null environment, empty token.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("need main thread");
        }
        if (application == null) {
            throw new IllegalStateException("application is empty");
        }
        if (deviceEnvironment == null) {
            throw new IllegalStateException("environment is null");
        }
        // TextUtils.isEmpty treats both null and "" as empty.
        if (TextUtils.isEmpty(deviceEnvironment.getToken())) {
            throw new IllegalStateException("token is empty");
        }
        initialized = true;
        // Setup runs only while mContext is null. release does not reset mContext, so after a
        // release a new initialize call does nothing.
        if (mContext == null) {
            if (config == null) {
                config = Config.getDefaults();
            }
            if (environment == null) {
                environment = deviceEnvironment;
            }
            if (snareRef == null) {
                // A null snare is still wrapped, so snareRef becomes non-null and getSnare returns
                // null.
                snareRef = new WeakReference<>(snare);
            }
            mContext = application.getApplicationContext();
            BootstrapHelper.getInstance();
            // This line and the next read the stored environment field, not the deviceEnvironment
            // argument that PerformanceManager.start receives below.
            ReportApiRetrofit.setCallFactory(environment.getHttpCallFactory());
            ApiConfig.setUserId(environment.getUserId());
            // PerfUtils and ActivityMonitor start regardless of Config; each following if tests
            // one bit of it.
            PerfUtils.getInstance().init(application);
            PerfUtils.getInstance().start();
            // 初始化activity
            ActivityMonitor.getInstance().init(application);
            ActivityMonitor.getInstance().start();
            // Some monitors only get init while others also get start; the scroll, memory, page
            // CPU and view monitors here receive init alone.
            if (config.isScrollEnabled()) {
                // 初始化滑动监控
                ScrollTracker.getInstance().init();
            }

            if (config.isMemoryEnabled()) {
                // 内存监控
                com.meituan.android.common.performance.monitor.page.MemoryMonitor.getInstance().init();
            }

            if (config.isPageCpuEnabled()) {
                // cpu信息监听
                com.meituan.android.common.performance.monitor.page.CpuMonitor.getInstance().init();
            }

            if (config.isCrashEnabled()) {
                // crash异常监测
                CrashMonitor.getInstance().init();
                CrashMonitor.getInstance().start();
            }

            if (config.isNetworkEnabled()) {
                com.meituan.android.common.performance.collector.memory.NetworkMonitor.getInstance().init();
                com.meituan.android.common.performance.collector.memory.NetworkMonitor.getInstance().start();
            }

            if (config.isCpuEnabled()) {
                com.meituan.android.common.performance.cpu.CpuMonitor.getInstance().init();
                com.meituan.android.common.performance.cpu.CpuMonitor.getInstance().start();
            }

            if (config.isViewEnabled()) {
                // 事件监测初始化
                com.meituan.android.common.performance.collector.traffic.ViewMonitor.getInstance().init();
            }

            if (config.isScreenEnabled()) {
                //初始化ScreenMonitor
                com.meituan.android.common.performance.monitor.screen.ScreenMonitor.getInstance().init();
                com.meituan.android.common.performance.monitor.screen.ScreenMonitor.getInstance().start();
            }

            // 基础事件上报
            EventReporter.getInstance().init();

            PerformanceManager.start(deviceEnvironment);

            ActivityTracker.getInstance().report(application);
        }
    }

    /**
     * 释放资源
     */
    public static void release() {
        // The flag is cleared before the thread check, so even a call that throws here lets a
        // later initialize get past its early return.
        initialized = false;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("need main thread");
        }
        // Teardown runs only if setup produced a context.
        if (mContext != null) {
            com.meituan.android.common.performance.monitor.page.MemoryMonitor.release();
            com.meituan.android.common.performance.monitor.page.CpuMonitor.release();
            ScrollTracker.release();
            EventReporter.release();
            com.meituan.android.common.performance.collector.memory.NetworkMonitor.getInstance().release();
            com.meituan.android.common.performance.cpu.CpuMonitor.getInstance().release();
            com.meituan.android.common.performance.collector.traffic.ViewMonitor.getInstance();
            com.meituan.android.common.performance.collector.traffic.ViewMonitor.release();
            BootstrapHelper.getInstance().destroy();
        }
    }

    /**
     * Events are dropped without notice before setup or while EventReporter reports itself
     * uninitialized.
     */
    public static void report(String type, Map<String, Object> values, Map<String, Object> tags) {
        if (getContext() != null && EventReporter.getInstance().isInitialized()) {
            EventReporter.getInstance().report(type, values, tags);
        }
    }

    /**
     * 配置type
     */
    public static final class Config {
        /**
         * Bitmask of feature switches, one bit per monitor: for example, flags 0x2 | 0x8 = 10
         * would enable only the CPU and crash monitors.
         */
        private int flags;

        public static Config getDefaults() {
            // every feature bit checked below is set
            return new Config(510);
        }

        /**
         * Private, so code outside PerformanceAgent can only obtain a Config through getDefaults.
         */
        private Config(int flags) {
            this.flags = flags;
        }

        private boolean isCpuEnabled() {
            return (flags & 0x2) != 0;
        }

        private boolean isNetworkEnabled() {
            return (flags & 0x4) != 0;
        }

        private boolean isCrashEnabled() {
            return (flags & 0x8) != 0;
        }

        private boolean isMemoryEnabled() {
            return (flags & 0x10) != 0;
        }

        private boolean isPageCpuEnabled() {
            return (flags & 0x80) != 0;
        }

        private boolean isScrollEnabled() {
            return (flags & 0x20) != 0;
        }

        private boolean isViewEnabled() {
            return (flags & 0x40) != 0;
        }

        private boolean isScreenEnabled() {
            return (flags & 0x100) != 0;
        }
    }
}
