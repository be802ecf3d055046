/*
 * Holds the monitoring SDK's configuration: a token and device id set by the caller, plus feature
 * switches, a sampling flag and an API-error flag that come from the server. start() launches a
 * background thread that builds a request from the token, OS, app version and device id, runs it
 * through ReportApiRetrofit, and copies the response into this object. It then tells the
 * registered ConfigCallback whether a body was applied. The running flag keeps one fetch in
 * progress at a time, and a listener must be set before start() to receive the result.
 */
package com.meituan.android.common.performance.config;

import com.meituan.android.common.performance.PerformanceAgent;
import com.meituan.android.common.performance.net.ReportApiRetrofit;
import com.meituan.android.common.performance.util.Logger;
import com.meituan.android.common.performance.util.NumberUtils;
import com.sankuai.meituan.retrofit2.Response;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 移动端性能监控系统配置
 *
 * */

public class PerformanceConfig {

    /**
     * Log tag for failures caught in fetchConfig.
     */
    private final String tag = "Configuration";//TAG

    private String token;// 性能监控分配token(appKey)
    private String uuid;// uuid
    /**
     * Volatile because the fetch thread writes it while other threads may read it.
     */
    private volatile boolean apiError;// 性能监控数据上报是否返回错误
    /**
     * Replaced as a whole on each applied response, so callers that hold an old reference keep the
     * old switches. Before any response, every switch is false and fpsThreshold is 0.
     */
    private FeatureSwitches switches;// 采集不同指标开关
    private Long timestamp;// 时间戳
    private volatile boolean sampleHit;// 是否命中采样
    /**
     * 0 from construction, 1 when the server reports apiError, 2 after any other applied response.
     */
    private int status;
    /**
     * Set only while fetchConfig runs, so a concurrent start() does not begin a second request.
     */
    private AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Cleared when a fetch begins and set only after a response body is applied, so it reads false
     * both during a fetch and after a failed one.
     */
    private volatile boolean configLoaded;
    /**
     * Called on the fetch thread at the end of every fetchConfig, whether the fetch succeeded or
     * failed.
     */
    private ConfigCallback listener;

    /**
     * 服务器性能指标采样开关
     */
    public class FeatureSwitches {
        @com.google.gson.annotations.SerializedName("cpu")
        public volatile boolean cpu;
        @com.google.gson.annotations.SerializedName("memory")
        public volatile boolean memory;
        @com.google.gson.annotations.SerializedName("page")
        public volatile boolean page;
        @com.google.gson.annotations.SerializedName("fps")
        public volatile boolean fps;
        @com.google.gson.annotations.SerializedName("loadtime")
        private boolean loadTime;
        @com.google.gson.annotations.SerializedName("traffic")
        private boolean traffic;
        @com.google.gson.annotations.SerializedName("fpsThreshold")
        private long fpsThreshold;

        public boolean isCpu() {
            return cpu;
        }

        public boolean isMemory() {
            return memory;
        }

        public boolean isPage() {
            return page;
        }

        public boolean isFps() {
            return fps;
        }

        public boolean isLoadTime() {
            return loadTime;
        }

        public boolean isTraffic() {
            return traffic;
        }

        public long getFpsThreshold() {
            return fpsThreshold;
        }
    }

    /***
     * 服务器配置请求响应对象
     */
    public class ConfigResponse {
        @com.google.gson.annotations.SerializedName("sampleHit")
        public boolean sampleHit;
        @com.google.gson.annotations.SerializedName("apiError")
        public boolean apiError;
        @com.google.gson.annotations.SerializedName("config")
        public FeatureSwitches config;
    }

    /**
     * Config Callback
     */
    public interface ConfigCallback {
        /**
         * success is true only when a response body was received and applied.
         */
        void onConfigLoaded(boolean success);
    }

    /**
     * The holder class creates the instance when getInstance first touches InstanceHolder, and
     * class initialisation makes that creation happen once.
     */
    public static PerformanceConfig getInstance() {
        return InstanceHolder.instance;
    }

    public static class InstanceHolder {
        private static PerformanceConfig instance = new PerformanceConfig();
    }

    public PerformanceConfig() {
        // Records when this configuration object was created; it is not updated by later fetches.
        timestamp = System.currentTimeMillis();
        switches = new FeatureSwitches();
        setStatus(0);
    }

    public void setApiError(boolean error) {
        this.apiError = error;
    }

    public boolean isSampleHit() {
        return sampleHit;
    }

    public void setSampleHit(boolean sampleHit) {
        this.sampleHit = sampleHit;
    }

    public FeatureSwitches getSwitches() {
        return switches;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }


    public Long getTimestamp() {
        return timestamp;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void start() {
        // This cheap check skips creating a thread while a fetch is running. The compareAndSet
        // inside the thread is the real guard, so if two threads are started, only one of them
        // fetches.
        if (!running.get()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (running.compareAndSet(false, true)) {
                        fetchConfig();
                        // Cleared after the fetch returns, so a later start() can fetch again.
                        running.set(false);
                    }
                }
            }).start();
        }
    }


    /**
     * Runs on the thread from start(), making a blocking request and always finishing with the
     * listener call.
     */
    private void fetchConfig() {
        //请求配置
        Map<String, String> params = new HashMap();
        params.put("token", getToken());
        params.put("os", "Android");
        params.put("osVersion", android.os.Build.VERSION.RELEASE);
        params.put("appVersion", NumberUtils.getAppVersion(PerformanceAgent.getContext()));
        params.put("deviceId", getUuid());
        // Reset before the request so isConfigLoaded() reads false for the whole fetch.
        configLoaded = false;
        try {
            // execute() is synchronous and blocks this background thread until the server answers
            // or the call throws.
            Response<ConfigResponse> response = ReportApiRetrofit.getInstance().getConfig(
                    params).execute();
            // A null response or body leaves the switches, flags and status unchanged, and
            // configLoaded stays false.
            if (response != null) {
                ConfigResponse configResponse = response.body();
                if (configResponse != null) {
                    // Replaces the whole switch object; a response without a "config" field gives
                    // the default switches.
                    switches = configResponse.config == null ? new FeatureSwitches() : configResponse.config;
                    setSampleHit(configResponse.sampleHit);
                    setApiError(configResponse.apiError);
                    // For example, a body with apiError true sets status 1 but still counts as
                    // loaded.
                    if (configResponse.apiError) {
                        setStatus(1);
                    } else {
                        setStatus(2);
                    }
                    configLoaded = true;
                }
            }

        } catch (Throwable e) {
            Logger.error(tag, "Config - run: " + e.getMessage(), e);
        }

        // This runs outside the try block, on the fetch thread, not the caller's thread.
        if (listener != null) {
            listener.onConfigLoaded(configLoaded);
        }
    }

    public boolean isConfigLoaded() {
        return configLoaded;
    }

    public ConfigCallback getListener() {
        return listener;
    }

    public void setListener(ConfigCallback listener) {
        this.listener = listener;
    }
}
