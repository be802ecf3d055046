/*
 * Records events by caching them and uploading them through LogUploader. BabelClient builds an
 * instance from the application context and an optional user provider. report and log both go
 * through send, which runs on one single-thread executor, so saves and uploads happen one at a
 * time in submission order and each callback runs on that thread. Records are marked uploaded only
 * after the uploader reports success.
 */
package com.meituan.android.common.babel;

import android.content.Context;

import com.meituan.android.common.babel.cache.LogCacheStore;
import com.meituan.android.common.babel.cache.LogRecord;
import com.meituan.android.common.babel.config.ConfigLoader;
import com.meituan.android.common.babel.config.PerfConfig;
import com.meituan.android.common.babel.network.LogUploader;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Events are cached, then uploaded as {"token","uuid","logs":[...]}: report uploads at once, log when
 * the cache says it is time. Whether this process uploads at all is sampled once by the rate
 * ConfigLoader fetches (no numeric rate: always); an unsampled process drops its events.
 */
public class Babel {

    public interface BabelSendCallback {
        void onComplete(boolean succeeded);
    }

    /**
     * A builder that keeps the application context rather than the given one.
     */
    public static class BabelClient {
        private final Context context;
        private BabelUserProvider userProvider;

        public BabelClient(Context context) {
            this.context = context.getApplicationContext();
        }

        public void setUserProvider(BabelUserProvider userProvider) {
            this.userProvider = userProvider;
        }

        public Babel build() {
            return new Babel(context, userProvider);
        }
    }

    /**
     * Static, so work from every Babel instance shares one thread and is serialized across
     * instances.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * The sampling decision is made once per process and shared by all instances; it is null until
     * the first send and is touched only on the executor thread.
     */
    private static Boolean sampled;

    private final Context context;
    private final BabelUserProvider userProvider;
    private final LogCacheStore cache;

    private Babel(Context context, BabelUserProvider userProvider) {
        this.context = context;
        this.userProvider = userProvider;
        this.cache = new LogCacheStore(context);
    }

    public void report(List<BabelEvent> events, BabelSendCallback callback) {
        send(events, true, callback);
    }

    public void log(BabelEvent event, BabelSendCallback callback) {
        send(Collections.singletonList(event), false, callback);
    }

    private void send(final List<BabelEvent> events, final boolean now, final BabelSendCallback callback) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                boolean succeeded = false;
                try {
                    if (isSampled()) {
                        for (BabelEvent event : events) {
                            // org.json drops a key that is put with null, so events without extras
                            // carry no "extras" field.
                            JSONObject json = new JSONObject().put("type", event.type).put("content", event.content)
                                    .put("time", event.time).put("extras", event.extras == null ? null : new JSONObject(event.extras));
                            cache.saveLog(event.type, json.toString(), String.valueOf(event.time));
                        }
                        // The cache gets a type only for a single event; a batch passes null.
                        String type = events.size() == 1 ? events.get(0).type : null;
                        // log with now false and no upload due succeeds without uploading; report
                        // always uploads and succeeds only if the upload does. An unsampled
                        // process reports false.
                        succeeded = !(now || cache.isUploadNeeded(type)) || upload(type);
                    }
                } catch (Throwable e) {
                    // A failure before the result is set leaves succeeded false, and the callback
                    // still runs.
                    CrashReporter.getInstance(context).reportCrash(e);
                }
                if (callback != null) {
                    callback.onComplete(succeeded);
                }
            }
        });
    }

    private boolean upload(String type) throws Exception {
        List<LogRecord> records = cache.queryLogs(type);
        JSONArray logs = new JSONArray();
        for (LogRecord record : records) {
            logs.put(new JSONObject(record.content));
        }
        // Without a user provider, token and uuid are sent as empty strings.
        JSONObject body = new JSONObject().put("token", userProvider == null ? "" : userProvider.getAppKey())
                .put("uuid", userProvider == null ? "" : userProvider.getUuid()).put("logs", logs);
        // If the upload fails, no record is marked uploaded.
        if (!new LogUploader().uploadLog(body.toString())) {
            return false;
        }
        for (LogRecord record : records) {
            cache.markUploaded(String.valueOf(record.id), true);
        }
        return true;
    }

    private boolean isSampled() {
        if (sampled == null) {
            PerfConfig config = new ConfigLoader(context).fetchConfig();
            Object rate = config == null || config.androidConfig == null || config.androidConfig.sampleRate == null
                    || config.androidConfig.sampleRate.robust == null ? null : config.androidConfig.sampleRate.robust.sampleRate;
            // A missing or non-numeric rate always samples in; a rate of 0.3 samples about 30% of
            // processes, 1 or more always, and 0 or less never.
            sampled = !(rate instanceof Number) || Math.random() < ((Number) rate).doubleValue();
        }
        return sampled;
    }
}
