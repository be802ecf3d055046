/*
 * Routes log events either to an upload or into a local cache store, choosing per batch from
 * per-log-type settings that come from HornSettings when remoteConfig is set and from fixed
 * defaults otherwise. The public report methods refresh the session id, drop or set aside events
 * by level and by the log switch and sample flag, then dispatch the rest to an upload or to the
 * cache. Cached logs are later read back, grouped and uploaded by syncDebugLogs, which runs after
 * each cached batch in sync mode and whenever a Horn fetch completes. All background work goes to
 * one static single-thread executor, and the static flags and configCache are shared by every
 * instance. Instances are created only through LogReporterBuilder, which requires an AppEnv.
 */
package com.meituan.android.common.kitefly;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.text.TextUtils;

import com.meituan.android.common.horn.ConfigListener;
import com.meituan.android.common.horn.HornCallback;
import com.meituan.android.common.horn.HornEnv;
import com.meituan.android.common.horn.HornSettings;
import com.sankuai.meituan.retrofit2.raw.RawCall;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Config {
    /**
     * Static flags shared by every Config; debugEnabled is written by LogReporterBuilder.setDebug
     * and gates the FLY_DEBUG messages in filterLogs, and uploadDisabled sends batches straight to
     * storeLogs in reportList and reportListAsync.
     */
    static boolean debugEnabled = false;
    static boolean isTestEnv = false;
    static boolean useMockServer = false;
    static boolean uploadDisabled = false;
    /**
     * Per-log-type settings keyed by the top-level keys of the remote payload; being static,
     * instances with the same logType read the same entry, and the concurrent map lets listener
     * writes and reads from report and executor threads proceed without extra locking.
     */
    static Map<String, LogConfig> configCache = new ConcurrentHashMap<>();
    /**
     * One executor for every instance, so uploads, cache writes and stored-log syncs run one at a
     * time in submission order.
     */
    private static Executor executor = Executors.newSingleThreadExecutor();
    final Context mContext;
    final LogCacheStore storage;
    /**
     * Written by refreshSession on the reporting thread and read by sendLogs on the executor,
     * hence volatile; it is also pushed to the uploader and packer as their device id.
     */
    private volatile String sessionId = "";
    private final LogUploader sender;
    private final ReportBuilder packer;
    private boolean remoteConfig = false;
    /**
     * Copied from LogReporterBuilder.initialized, which the builder's constructor sets to true;
     * when true, dispatch caches the batch and then syncs instead of choosing by network type.
     */
    private final boolean syncMode;
    final AppEnv envTracker;
    private final String logType;

    private Config(final LogReporterBuilder builder) {
        this.mContext = builder.appContext;
        this.storage = builder.storage;
        this.sender = builder.sender;
        this.syncMode = builder.initialized;
        this.envTracker = builder.envTracker;
        this.sessionId = builder.envTracker.getSessionId();
        this.logType = builder.envTracker.getLogType();
        // The packer starts with the session id read at construction; refreshSession updates it on
        // each report.
        this.packer = new ReportBuilder(builder.appContext, envTracker, sessionId, builder.logTag);
        this.remoteConfig = builder.remoteConfig;

        // Registering with HornSettings, with kitefly_type set to this logType as an extra key, is
        // what fills configCache; without it every setting getter returns its fixed default.
        if (this.remoteConfig) {
            Map<String, Object> log_keys = new HashMap<>();
            log_keys.put("kitefly_type", logType);

            HornSettings.register(mContext, new HornEnv() {
                @Override
                public boolean isEnabled() {
                    return true;
                }

                @Override
                public String getAppKey() {
                    return builder.envTracker.getAppKey();
                }

                @Override
                public String getConfigType() {
                    return "kitefly";
                }

                @Override
                public String getSessionId() {
                    return builder.envTracker.getSessionId();
                }

                @Override
                public HornCallback getCallback() {
                    return new HornCallback() {
                        @Override
                        public void done() {
                            // Each completed fetch runs syncDebugLogs on the callback's thread,
                            // which may upload or delete stored logs for this type.
                            syncDebugLogs();
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Fetch errors become crash logs through the shared CrashReporter,
                            // which sends them with its own Config.
                            CrashReporter.getInstance(mContext, envTracker).reportCrash(e);
                        }
                    };
                }

                @Override
                public ConfigListener getConfigListener() {
                    return new ConfigListener() {
                        @Override
                        public void onConfigChanged(boolean success, String data) {
                            // A failed change leaves configCache as it was; on success the cache
                            // store's minimum level is reset from getLevel, which now reads the
                            // refreshed entry for this logType.
                            if (success) {
                                Map<String, String> map = parseConfigMap(data);
                                updateConfigCache(map);
                                storage.setMinLevel(getLevel());
                            }
                        }
                    };
                }

                // Parses each value as a JSON object into a LogConfig stored under its key, with
                // the switch forced to ENABLE. Example: key debuglog with value
                // {"level":2,"net":0,"cacheOnFail":true,"samplerate":true,"realtime":false} stores
                // level 2 and netType 0, so debuglog reports upload only on Wi-Fi and events below
                // level 2 are set aside. An empty value returns false at once, and entries already
                // handled stay stored.
                final boolean updateConfigCache(Map<String, String> configMap) {
                    boolean result = false;

                    if (configMap == null) {
                        return false;
                    }

                    try {
                        for (Map.Entry<String, String> entry : configMap.entrySet()) {
                            String key = entry.getKey();
                            String value = configMap.get(key);

                            if (TextUtils.isEmpty(value)) {
                                return false;
                            }

                            JSONObject jsonObject = new JSONObject(value);
                            LogConfig config = new LogConfig();
                            // optInt and optBoolean give 0 or false for a missing key, so an
                            // absent net field means net type 0; samplerate and realtime use
                            // getBoolean, so a missing one throws and the method returns false.
                            config.level = jsonObject.optInt("level");
                            config.netType = jsonObject.optInt("net");
                            config.cache = jsonObject.optBoolean("cache");
                            config.cacheOnFail = jsonObject.optBoolean("cacheOnFail");
                            config.sampleRate = jsonObject.getBoolean("samplerate");
                            config.realtime = jsonObject.getBoolean("realtime");
                            config.logSwitch = LogConfig.LogSwitch.ENABLE;
                            configCache.put(key, config);
                        }
                        result = true;
                    } catch (Throwable e) {
                        e.printStackTrace();
                        result = false;
                    }
                    return result;
                }

                // Turns the payload's top-level object into key to value-string pairs for
                // updateConfigCache; empty or unparsable data yields an empty map, so no entry
                // changes.
                final Map<String, String> parseConfigMap(String data) {
                    Map<String, String> configMap = null;
                    try {
                        if (TextUtils.isEmpty(data)) {
                            return new HashMap<>();
                        }
                        JSONObject jsonObject = new JSONObject(data);
                        Iterator keys = jsonObject.keys();
                        configMap = new HashMap<>();

                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            configMap.put(key, jsonObject.getString(key));
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                        configMap = new HashMap<>();
                    }
                    return configMap;
                }
            }, log_keys);
        }
    }

    /**
     * 上报日志
     */
    public void report(LogEvent log, ReportCallback callback) {
        // Wraps the single event so it takes the same path and callback as reportList.
        List<LogEvent> list = new ArrayList<>();
        list.add(log);
        reportList(list, callback);
    }

    /**
     * 上报日志
     */
    public void reportList(List<LogEvent> logs, ReportCallback callback) {
        // Realtime settings or uploadDisabled skip session, level and switch filtering and hand
        // the whole batch to storeLogs, which uploads it on the executor; otherwise the filtered
        // batch goes through dispatch.
        if (isRealtime() || uploadDisabled) {
            storeLogs(logs, callback);
        } else {
            // The wrapper forwards the result only when a callback was given; an empty filtered
            // batch makes dispatch return without calling it.
            dispatch(filterLogs(logs, callback), new ReportCallback() {
                @Override
                public void onResult(boolean result) {
                    if (callback != null) {
                        callback.onResult(result);
                    }
                }
            });
        }
    }

    /**
     * 上报日志,不回调结果
     */
    public void reportAsync(LogEvent log) {
        List<LogEvent> list = new ArrayList<>();
        list.add(log);
        reportListAsync(list);
    }

    /**
     * 上报日志,不回调结果
     */
    public void reportListAsync(List<LogEvent> logs) {
        // Same routing as reportList, but results are discarded: storeLogs gets a null callback
        // and dispatch a no-op one.
        if (isRealtime() || uploadDisabled) {
            storeLogs(logs, null);
        } else {
            dispatch(filterLogs(logs, null), new ReportCallback() {
                @Override
                public void onResult(boolean result) {

                }
            });
        }
    }

    /**
     * 过滤不符合规则的log,只有level符合要求且sample 符合条件才返回
     */
    private List<LogEvent> filterLogs(final List<LogEvent> logs, final ReportCallback callback) {
        // Runs under the instance lock, the same one syncDebugLogs takes, so filtering and
        // stored-log syncs on one Config never overlap; any failure, including the empty-input
        // check, becomes an empty list that dispatch ignores.
        synchronized (this) {
            try {
                if (logs == null || logs.size() == 0) {
                    throw new IllegalStateException("log must be not empty");
                }

                // The session check comes first: with no session id the whole batch is cached and
                // the level and switch steps only see an empty list.
                List<LogEvent> result = filterByLevel(refreshSession(logs, callback));
                if (debugEnabled && result != null && result.size() != logs.size()) {
                    Logger.info("FLY_DEBUG", "level logic is working");
                }

                List<LogEvent> sampled = applyLogSwitch(result, callback);
                if (debugEnabled && sampled != null && result != null && sampled.size() != result.size()) {
                    Logger.info("FLY_DEBUG", "samplerate logic is working");
                }
                return sampled;
            } catch (Throwable e) {
                return new ArrayList<>();
            }
        }
    }

    /**
     * With the switch ENABLE the batch passes only if sampling is on, and a sampled-out batch is
     * dropped without caching. Any other switch value returns an empty list and, when cacheOnFail
     * holds, writes the batch to the cache store on the executor with the caller's callback.
     */
    private List<LogEvent> applyLogSwitch(List<LogEvent> logs, final ReportCallback callback) {
        List<LogEvent> result;
        LogConfig.LogSwitch logSwitch = getSwitch();
        if (logSwitch == LogConfig.LogSwitch.ENABLE) {
            if (isSampleEnabled()) {
                return logs;
            } else {
                return new ArrayList<>();
            }
        }

        if (isCacheOnFail()) {
            final List<LogEvent> list = logs;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    flushLogs(list, callback);
                }
            });
        }
        result = new ArrayList<>();
        return result;
    }

    /**
     * Keeps events whose level is at least getLevel and caches the rest, without a callback, when
     * cacheOnFail holds. Example: without remote config the level is 1 and LogEntryBuilder gives
     * every event level 4, so all pass and the cached list is empty, which flushLogs ignores.
     */
    private List<LogEvent> filterByLevel(final List<LogEvent> logs) {
        List<LogEvent> result = new ArrayList<>();
        final List<LogEvent> list = new ArrayList<>();
        for (LogEvent logEntry : logs) {
            if (logEntry.level >= getLevel()) {
                result.add(logEntry);
            } else {
                list.add(logEntry);
            }

        }

        if (isCacheOnFail()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    flushLogs(list, null);
                }
            });
        }
        return result;
    }

    private void dispatch(final List<LogEvent> logs, final ReportCallback callback) {
        // An empty batch ends here without invoking the callback.
        if (logs.size() == 0) {
            return;
        }

        // In sync mode the batch is written to the cache store and a stored-log sync follows in
        // the same executor task.
        if (syncMode) {
            sendAsync(logs, callback);
        } else {
            // Net type 0 means Wi-Fi only: off Wi-Fi the batch is cached if cacheOnFail holds,
            // else dropped with no callback. Any other value, including the default 1 without
            // remote config, uploads on any network.
            switch (getNetType()) {
                case 0:
                    if (isWifiConnected(mContext)) {
                        storeLogs(logs, callback);
                    } else {
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                if (isCacheOnFail()) {
                                    flushLogs(logs, callback);
                                }
                            }
                        });
                    }
                    break;
                default:
                    storeLogs(logs, callback);
                    break;
            }
        }
    }

    /**
     * Builds the report JSON on the calling thread, then uploads it on the executor and passes the
     * result to the callback; a thrown exception is swallowed and the callback is skipped.
     */
    private void storeLogs(List<LogEvent> logs, final ReportCallback callback) {
        final String inputJson = packer.buildReportJson(logs);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean result = sendLogs(inputJson, true);
                    if (callback != null) {
                        callback.onResult(result);
                    }
                } catch (Throwable e) {

                }
            }
        });
    }

    /**
     * Writes events into the LogCacheStore as JSON objects and reports success to the callback; a
     * failure while packing or storing counts as false, and anything thrown outside that, such as
     * from the callback, goes to CrashReporter. Null or empty input returns without a callback.
     */
    private void flushLogs(List<LogEvent> logs, ReportCallback callback) {
        try {
            if (logs == null || logs.size() == 0) {
                return;
            }

            List<JSONObject> logObjects;
            boolean result;
            try {
                logObjects = packer.buildLogObjects(logs);
                result = storage.storeLogs(logObjects);
            } catch (Throwable e) {
                result = false;
            }

            if (callback != null) {
                callback.onResult(result);
            }
        } catch (Throwable e) {
            CrashReporter.getInstance(mContext, envTracker).reportCrash(e);
        }
    }

    /**
     * Uploads cached logs under the instance lock; an empty logType is treated as debuglog for the
     * upload-needed check and the delete.
     */
    final void syncDebugLogs() {
        synchronized (this) {
            try {
                Map<String, Boolean> types = storage.checkUploadNeeded(TextUtils.isEmpty(logType) ? "debuglog" : logType);
                // DISABLE leaves stored logs untouched; ENABLE without sampling deletes all stored
                // logs of this type; ENABLE with sampling first fills in the session id. Other
                // switch values go on to the upload loop without that fill step.
                if (getSwitch() == LogConfig.LogSwitch.DISABLE) {
                    return;
                }

                if (getSwitch() == LogConfig.LogSwitch.ENABLE && !isSampleEnabled()) {
                    storage.deleteByType(TextUtils.isEmpty(logType) ? "debuglog" : logType);
                    return;
                }

                if (getSwitch() == LogConfig.LogSwitch.ENABLE && isSampleEnabled()) {
                    storage.fillDeviceId(logType, sessionId);
                }

                // Each type flagged true is uploaded separately; exceptions anywhere in the sync
                // are swallowed.
                for (Map.Entry<String, Boolean> entry : types.entrySet()) {
                    if (entry.getValue()) {
                        reportStoredLogs(entry.getKey());
                    }
                }
            } catch (Throwable e) {

            }
        }
    }

    /**
     * Reads the current session id from envTracker and pushes it to the uploader and packer. An
     * empty id sends the batch to the cache on the executor with the caller's callback and returns
     * an empty list, so nothing is uploaded directly.
     */
    private List<LogEvent> refreshSession(final List<LogEvent> logs, final ReportCallback callback) {
        List<LogEvent> result = logs;
        if (envTracker != null) {
            sessionId = envTracker.getSessionId();
            if (TextUtils.isEmpty(sessionId)) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        flushLogs(logs, callback);
                    }
                });
                result = new ArrayList<>();
            } else {
                if (sender != null) {
                    sender.deviceId = sessionId;
                }
                if (packer != null) {
                    packer.setDeviceId(sessionId);
                }
            }
        }
        return result;
    }

    /**
     * Caching and the sync share one executor task, so the sync starts only after this batch's
     * cache write has finished.
     */
    private void sendAsync(final List<LogEvent> logs, final ReportCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                flushLogs(logs, callback);
                syncDebugLogs();
            }
        });
    }

    /**
     * Loads stored logs of a type, applies the same Wi-Fi rule as dispatch, and uploads each batch
     * from packer.batchByEnv, sending the map key as the request JSON. On success every log in
     * that batch is marked uploaded by its priority as a string; failed batches are left unmarked.
     */
    private void reportStoredLogs(String inputType) {
        Map<String, List<CachedLog>> typeMap = storage.loadLogsByType(inputType);
        if (typeMap.size() == 0) {
            return;
        }

        switch (getNetType()) {
            case 0:
                if (!isWifiConnected(mContext)) {
                    return;
                }
                break;
            default:
                break;
        }

        Map<String, List<CachedLog>> reportBatch = packer.batchByEnv(typeMap);
        for (Map.Entry<String, List<CachedLog>> entry : reportBatch.entrySet()) {
            boolean result = sendLogs(entry.getKey(), true);
            if (result) {
                for (CachedLog cachedLog : entry.getValue()) {
                    storage.markUploaded(String.valueOf(cachedLog.priority), true);
                }
            }
        }

    }

    /**
     * Sets the uploader's device id to the latest session id before each send and returns the
     * uploader's result, which is also logged under FLY_DEBUG.
     */
    private boolean sendLogs(String inputJson, boolean hasSucceed) {
        sender.deviceId = sessionId;
        boolean result = sender.uploadLogs(inputJson);
        Logger.info("FLY_DEBUG", "reportInputLog result:" + result);
        return result;
    }

    /**
     * True only when the active network is Wi-Fi and available; a null context or any exception
     * gives false.
     */
    private boolean isWifiConnected(Context context) {
        boolean connected = false;
        try {
            if (context == null) {
                return false;
            }

            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
            Binder.flushPendingCommands();
            if (activeNetworkInfo != null &&
                    activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI &&
                    activeNetworkInfo.isAvailable()) {
                connected = true;
            }
        } catch (Throwable e) {
            connected = false;
        }
        return connected;
    }

    /**
     * With no entry for the type a fresh LogConfig is returned and not stored, so each such call
     * builds a new one.
     */
    private LogConfig getConfig(String logType) {
        LogConfig logConfig = null;
        if (configCache == null) {
            return new LogConfig();
        }

        logConfig = configCache.get(logType);
        if (logConfig == null) {
            logConfig = new LogConfig();
        }
        return logConfig;
    }

    /**
     * Each getter from here down reads this logType's entry only when remoteConfig is set;
     * otherwise the defaults are not realtime, cache on fail, net type 1, level 1, sampling on and
     * switch ENABLE.
     */
    private boolean isRealtime() {
        if (!this.remoteConfig) {
            return false;
        }
        return getConfig(logType).realtime;
    }

    private boolean isCacheOnFail() {
        if (!this.remoteConfig) {
            return true;
        }
        return getConfig(logType).cacheOnFail;
    }

    private int getNetType() {
        if (!this.remoteConfig) {
            return 1;
        }
        return getConfig(logType).netType;
    }

    final int getLevel() {
        if (!this.remoteConfig) {
            return 1;
        }
        return getConfig(logType).level;
    }

    private boolean isSampleEnabled() {
        if (!this.remoteConfig) {
            return true;
        }
        return getConfig(logType).sampleRate;
    }

    private LogConfig.LogSwitch getSwitch() {
        if (!this.remoteConfig) {
            return LogConfig.LogSwitch.ENABLE;
        }
        return getConfig(logType).logSwitch;
    }

    /**
     * Collects the Config's collaborators; build fills in a LogCacheStore and LogUploader when
     * none was set, then requires an AppEnv.
     */
    public static final class LogReporterBuilder {
        private String logTag;
        private Context appContext;
        AppEnv envTracker;
        private LogUploader sender;
        private LogCacheStore storage;
        private boolean initialized;
        private boolean remoteConfig;
        private RawCall.Factory rawCallFactory;

        /**
         * Keeps the application context rather than the given one, and sets initialized, which
         * becomes Config.syncMode.
         */
        public LogReporterBuilder(Context context) {
            this.appContext = context.getApplicationContext();
            this.initialized = true;
        }

        /**
         * Replaces the storage with a new LogCacheStore delegating to the given FeatureGate; a
         * second call discards the first store.
         */
        public LogReporterBuilder setConfig(FeatureGate featureGate) {
            this.storage = new LogCacheStore(appContext);
            this.storage.setDelegate(featureGate);
            return this;
        }

        public LogReporterBuilder setEnvTracker(AppEnv envTracker) {
            this.envTracker = envTracker;
            return this;
        }

        /**
         * Writes the static debugEnabled flag, so it affects every Config, not only the one being
         * built.
         */
        public LogReporterBuilder setDebug(boolean debug) {
            debugEnabled = debug;
            return this;
        }

        public LogReporterBuilder setRemoteConfig(boolean remoteConfig) {
            this.remoteConfig = remoteConfig;
            return this;
        }

        public Config build() {
            if (storage == null) {
                // Without setConfig the default store has no FeatureGate delegate.
                storage = new LogCacheStore(appContext);
            }

            if (sender == null) {
                sender = new LogUploader(appContext, envTracker, rawCallFactory);
            }

            if (envTracker == null) {
                throw new IllegalStateException("env tracker must be not empty");
            }

            return new Config(this);
        }
    }

    /**
     * Receives true when an upload or cache write succeeded and false otherwise; some paths, such
     * as an empty filtered batch, never call it.
     */
    public interface ReportCallback {
        void onResult(boolean result);
    }
}
