/*
 * Fetches the log configuration over HTTP, at most one request at a time, and stores it through
 * ConfigPrefs. fetchConfig starts a worker thread only when the static fetching flag is clear;
 * callers arriving while it is set have their callbacks queued in a shared map of weak references.
 * The worker sends a GET and parses the JSON reply into per-type enable flags, sample and hertz
 * strings, a modification time and a clamped request interval. notifyCallbacks then clears the
 * flag and hands each live queued callback the hertz array text, or null on failure.
 */
package com.dianping.log.internal;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.dianping.log.ConfigCallback;
import com.dianping.log.LogConfig;
import com.dianping.log.LogConfigHolder;
import com.dianping.log.LogTypes;
import com.dianping.log.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigFetcher {

    private static String TAG = ConfigFetcher.class.getSimpleName();
    /**
     * Created lazily under the class lock; set from the moment a worker is started until
     * notifyCallbacks runs.
     */
    private static AtomicBoolean fetching;
    /**
     * Keyed by callback.toString(), so callbacks with equal strings replace each other and only
     * the last is notified; weak values let a waiting caller be collected, and collected ones are
     * skipped.
     */
    private static ConcurrentHashMap<String, WeakReference<ConfigCallback>> callbacks = new ConcurrentHashMap<>();


    public static void fetchConfig(final LogConfig config, final ConfigCallback callback) {

        synchronized (ConfigFetcher.class) {

             // A null config never starts a request; the callback gets null at once, still inside
             // the lock.
             if (config == null) {
                 if (callback != null) {
                     callback.onResult(null);
                 }
                return;
            }

            if (fetching == null) {
                fetching = new AtomicBoolean(false);
            }
            // A fetch is already running, so the callback is queued for that fetch's
            // notifyCallbacks instead of starting another.
            if (fetching.get()) {
                if (callback != null) {
                    callbacks.put(callback.toString(), new WeakReference<ConfigCallback>(callback));
                }
                return;
            }

            // Doing this under the class lock keeps it exclusive with notifyCallbacks, which
            // clears the flag under the same lock.
            if (fetching.compareAndSet(false, true)) {
                try {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The callback is registered only after this delay, then the request
                            // runs; notifyCallbacks clears the flag as it notifies.
                            SystemClock.sleep(600);
                            if (callback != null) {
                                callbacks.put(callback.toString(), new WeakReference<ConfigCallback>(callback));
                            }
                            requestConfig(config);
                        }
                    }).start();
                } catch (InternalError e) {
                    // If starting the thread fails, the flag is cleared so a later call can start
                    // a fetch again.
                    fetching.set(false);
                    LogUtils.logError(TAG, e);
                } catch (AssertionError e) {
                    fetching.set(false);
                    LogUtils.logError(TAG, e);
                } catch (Exception e) {
                    fetching.set(false);
                    LogUtils.logException(TAG, e);
                }

            }
        }
    }

    private static void requestConfig(LogConfig config) {

        Log.e(TAG, "start request config.");
        // With a null context the appVersion parameter and the versionName header are both empty
        // strings.
        String versionName = AppUtils.getVersionName(LogConfigHolder.getInstance().getApplicationContext());
        String url = "https://logconfig.example/broker-service/api/config?op=all&v=2"
                + "&appId=" + config.getAppId()
                + "&appVersion=" + versionName
                + "&compress=false";

        HttpURLConnection connection = null;
        BufferedReader reader = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            Set<Map.Entry<String, String>> headers = AppUtils.buildHeaders(LogConfigHolder.getInstance().getApplicationContext(), config).entrySet();
            LogUtils.logMessage(TAG, "header:" + headers.toString());
            for (Map.Entry<String, String> entry : headers) {
                if (entry != null) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            // Reads time out after 15 s and connects after 20 s; a timeout throws and reaches the
            // catch below, which reports null.
            connection.setReadTimeout(15 * 1000);
            connection.setConnectTimeout(20 * 1000);
            connection.setRequestMethod("GET");
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            int responseCode = connection.getResponseCode();
            // Error statuses usually make getInputStream throw before this point, so those
            // failures arrive at the catch below; both paths report null.
            if (responseCode / 100 != 2) {
                LogUtils.logMessage(TAG, "responseCode:" + responseCode);
                notifyCallbacks(null);
                return;
            }
            LogUtils.logMessage(TAG, sb.toString());

            if (TextUtils.isEmpty(sb.toString())) {
                notifyCallbacks(null);
                return;
            }
            JSONObject object = new JSONObject(sb.toString());

            // type list config
            JSONArray typesArr = object.optJSONArray("types");
            // Each entry whose id matches a known type, ignoring case, stores its enable value
            // under the lowercase name; e.g. {"id":"CRASH","enable":true} sets crash to true,
            // unknown ids are ignored, and a missing enable stores false.
            if (typesArr != null) {
                for (int i = 0; i < typesArr.length(); i++) {
                    JSONObject typeObject = typesArr.optJSONObject(i);
                    for (String typeName : LogTypes.types) {
                        if (typeObject != null && typeObject.optString("id").equalsIgnoreCase(typeName)) {
                            ConfigPrefs.putBoolean(typeName, typeObject.optBoolean("enable"));
                        }
                    }
                }
            }

            // sample config
            ConfigPrefs.putString("sample_config_key", object.optString("sampleConfig"));

            // hertz config
            ConfigPrefs.putString("hertz_config_key", object.optString("hertz"));
            ConfigPrefs.putLong("config_modified_time_key", System.currentTimeMillis());

            // Five minutes by default. The default is kept when there is no req_interval entry, or
            // when appProperties is missing, because the null array throws and is caught.
            long interval = 5 * 60 * 1000;
            try {
                // cfg req interval
                JSONArray cfgArr = object.optJSONArray("appProperties");
                for (int i = 0; i < cfgArr.length(); i++) {
                    JSONObject cname = cfgArr.optJSONObject(i);
                    if ("req_interval".equalsIgnoreCase(cname.optString("configId"))) {
                        String optString = cname.optString("content");
                        interval = Long.parseLong(optString);
                        // Caps the value at one day and replaces negatives with five minutes; e.g.
                        // "90000000" becomes 86400000 and "-1" becomes 300000. A non-numeric value
                        // throws and ends the loop with the value set so far.
                        if (LongUtils.compare(interval, 86400000L) > 0) {
                            interval = 86400000L;
                        } else if (LongUtils.compare(interval, 0L) < 0) {
                            interval = 300000L;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            ConfigPrefs.putLong("cfg_req_interval_key", interval);
            // hertz config
            JSONArray hertz = object.optJSONArray("hertz");
            // Callbacks receive the hertz array's JSON text, or null when the reply has no hertz
            // array.
            String hertzConfig = hertz == null ? null : hertz.toString();
            notifyCallbacks(hertzConfig);

        } catch (Exception e) {
            // These exceptions and the two error types also release waiting callbacks with null
            // and clear the flag.
            notifyCallbacks(null);
            LogUtils.logException(TAG, e);
        } catch (AssertionError e) {
            notifyCallbacks(null);
            LogUtils.logError(TAG, e);
        } catch (InternalError e) {
            notifyCallbacks(null);
            LogUtils.logError(TAG, e);
        } finally {
            // Cleanup runs on every path, including the early returns after notifyCallbacks.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (AssertionError e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Each queued callback is notified at most once per fetch, and the map is then emptied for the
     * next fetch. The flag clears under the class lock first, so a caller arriving meanwhile
     * starts a new fetch instead of queueing a callback nobody notifies.
     */
    private static synchronized void notifyCallbacks(String sampleConfig) {
        fetching.set(false);
        if (callbacks != null) {
            for (Map.Entry<String, WeakReference<ConfigCallback>> entry : callbacks.entrySet()) {
                if (entry != null) {
                    WeakReference<ConfigCallback> weakCallback = entry.getValue();
                    if (weakCallback != null && weakCallback.get() != null) {
                        weakCallback.get().onResult(sampleConfig);
                    }
                }
            }
            callbacks.clear();
        }
    }

}
