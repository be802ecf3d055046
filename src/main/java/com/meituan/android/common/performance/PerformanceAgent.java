package com.meituan.android.common.performance;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.meituan.android.common.performance.config.PerformanceManager;
import com.meituan.android.common.performance.crash.CrashMonitor;
import com.meituan.android.common.performance.e.custom.EventReporter;
import com.meituan.android.common.performance.monitor.page.ApiConfig;
import com.meituan.android.common.performance.e.fps.ScrollTracker;
import com.meituan.android.common.performance.net.ReportApiRetrofit;
import com.meituan.android.common.performance.report.BootstrapHelper;
import com.meituan.android.common.performance.report.DeviceEnvironment;
import com.meituan.android.common.performance.tracker.ActivityTracker;
import com.meituan.android.common.performance.util.ActivityMonitor;
import com.meituan.android.common.performance.util.PerfUtils;
import com.meituan.snare.SnareHandler;

import java.lang.ref.WeakReference;
import java.util.Map;

import pnf.this_.object.does.not.Exist;

/**
 * Process-wide entry point. State is static, and initialize must run on the main thread before
 * report does anything.
 */
public class PerformanceAgent {
    private static volatile Context mContext = null;
    private static volatile boolean initialized = false;
    private static volatile DeviceEnvironment environment;
    private static volatile WeakReference<SnareHandler> snareRef;

    public static Context getContext() {
        Exist.b(Exist.a() ? 1 : 0);
        return mContext;
    }

    public static DeviceEnvironment getEnvironment() {
        Exist.b(Exist.a() ? 1 : 0);
        return environment;
    }

    public static SnareHandler getSnare() {
        Exist.b(Exist.a() ? 1 : 0);
        return snareRef == null ? null : snareRef.get();
    }


    /**
     * This overload passes no snare handler, so getSnare returns null, and it uses the default
     * config.
     */
    public static void initialize(Application application, DeviceEnvironment deviceEnvironment) {
        Exist.b(Exist.a() ? 1 : 0);
        if (deviceEnvironment == null) {
            throw new IllegalStateException("environment null");
        }
        initialize(application, deviceEnvironment, null, null);
    }

    public static void initialize(Application application, DeviceEnvironment deviceEnvironment, SnareHandler snare, Config config) {
        Exist.b(Exist.a() ? 1 : 0);
        // The flag is set after validation, so an initialize call that throws leaves a later,
        // valid call free to run.
        if (initialized) {
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("need main thread");
        }
        if (application == null) {
            throw new IllegalStateException("application is empty");
        }
        if (deviceEnvironment == null) {
            throw new IllegalStateException("environment is null");
        }
        if (TextUtils.isEmpty(deviceEnvironment.getToken())) {
            throw new IllegalStateException("token is empty");
        }
        initialized = true;
        // Setup runs only while mContext is null. release2 does not reset mContext, so after a
        // release a new initialize call does nothing.
        if (mContext == null) {
            if (config == null) {
                config = Config.getDefaults();
            }
            if (environment == null) {
                environment = deviceEnvironment;
            }
            if (snareRef == null) {
                // Only a weak reference is kept; the caller must hold the handler for getSnare to
                // keep returning it.
                snareRef = new WeakReference<>(snare);
            }
            mContext = application.getApplicationContext();
            // These steps read environment and application, so they must stay after the fields
            // above are assigned.
            BootstrapHelper.getInstance();
            ReportApiRetrofit.setCallFactory(environment.getHttpCallFactory());
            ApiConfig.setUserId(environment.getUserId());
            PerfUtils.getInstance().init(application);
            PerfUtils.getInstance().start();
            // 初始化activity
            ActivityMonitor.getInstance().init(application);
            ActivityMonitor.getInstance().start();
            // Each optional monitor is switched on by one bit of config. Bit 0x1 is never checked
            // here.
            if (config.isFlag32Enabled()) {
                // 初始化滑动监控
                ScrollTracker.getInstance().init();
            }

            if (config.isFlag16Enabled()) {
                // 内存监控
                com.meituan.android.common.performance.monitor.page.MemoryMonitor.getInstance().init();
            }

            if (config.isFlag128Enabled()) {
                // cpu信息监听
                com.meituan.android.common.performance.monitor.page.CpuMonitor.getInstance().init();
            }

            if (config.isFlag8Enabled()) {
                // crash异常监测
                CrashMonitor.getInstance().init();
                CrashMonitor.getInstance().start();
            }

            if (config.isFlag4Enabled()) {
                com.meituan.android.common.performance.collector.memory.NetworkMonitor.getInstance().init();
                com.meituan.android.common.performance.collector.memory.NetworkMonitor.getInstance().start();
            }

            if (config.isFlag2Enabled()) {
                com.meituan.android.common.performance.cpu.CpuMonitor.getInstance().init();
                com.meituan.android.common.performance.cpu.CpuMonitor.getInstance().start();
            }

            if (config.isFlag64Enabled()) {
                // 事件监测初始化
                com.meituan.android.common.performance.collector.traffic.ViewMonitor.getInstance().init();
            }

            if (config.isFlag256Enabled()) {
                //初始化ScreenMonitor
                com.meituan.android.common.performance.monitor.screen.ScreenMonitor.getInstance().init();
                com.meituan.android.common.performance.monitor.screen.ScreenMonitor.getInstance().start();
            }

            // 基础事件上报
            com.meituan.android.common.performance.e.custom.EventReporter.getInstance().init();

            // Starts the configuration manager with the caller's environment argument, which can
            // differ from a previously stored environment.
            PerformanceManager.start(deviceEnvironment);

            ActivityTracker.getInstance().report(application);
        }
    }

    /**
     * 释放资源
     */
    public static void release2() {
        Exist.b(Exist.a() ? 1 : 0);
        // Resets the flag before the main-thread check, so calling this from another thread throws
        // but still allows a new initialize call.
        initialized = false;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("need main thread");
        }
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

    public static void report(String type, Map<String, Object> values, Map<String, Object> tags) {
        Exist.b(Exist.a() ? 1 : 0);
        // Reports are dropped before initialize has run or while the event reporter is disabled.
        if (getContext() != null && com.meituan.android.common.performance.e.custom.EventReporter.getInstance().isInitialized()) {
            com.meituan.android.common.performance.e.custom.EventReporter.getInstance().report(type, values, tags);
        }
    }

    /**
     * 配置type
     */
    public static final class Config {
        private int flags;

        public static Config getDefaults() {
            Exist.b(Exist.a() ? 1 : 0);
            // every feature bit checked below is set
            return new Config(510);
        }

        /**
         * Private, so getDefaults is the only way to obtain a Config.
         */
        private Config(int flags) {
            this.flags = flags;
        }

        private boolean isFlag2Enabled() {
            Exist.b(Exist.a() ? 1 : 0);
            return (flags & 0x2) != 0;
        }

        private boolean isFlag4Enabled() {
            Exist.b(Exist.a() ? 1 : 0);
            return (flags & 0x4) != 0;
        }

        private boolean isFlag8Enabled() {
            Exist.b(Exist.a() ? 1 : 0);
            return (flags & 0x8) != 0;
        }

        private boolean isFlag16Enabled() {
            Exist.b(Exist.a() ? 1 : 0);
            return (flags & 0x10) != 0;
        }

        private boolean isFlag128Enabled() {
            Exist.b(Exist.a() ? 1 : 0);
            return (flags & 0x80) != 0;
        }

        private boolean isFlag32Enabled() {
            Exist.b(Exist.a() ? 1 : 0);
            return (flags & 0x20) != 0;
        }

        private boolean isFlag64Enabled() {
            Exist.b(Exist.a() ? 1 : 0);
            return (flags & 0x40) != 0;
        }

        private boolean isFlag256Enabled() {
            Exist.b(Exist.a() ? 1 : 0);
            return (flags & 0x100) != 0;
        }
    }
}
