/*
 * Fetches a remote configuration for each config type, keeps it on disk and passes its "customer"
 * entry to the listener registered for that type, then uploads timing logs. onConfigReceived
 * registers the listener; in the main process it runs fetchConfig, while other processes only read
 * the disk cache. fetchConfig uses the cache inside the cache window. Otherwise it sends a
 * conditional request with the stored ETag, stores a fresh 200 body with its ETag, reuses the
 * cache on 304 or on errors, and makes up to three attempts. Metadata parsed from the "horn" entry
 * (ids, cache window, poll periods and duration, overTime) sits in shared fields that later
 * fetches and log reports read.
 */
package com.meituan.android.common.horn;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.sankuai.meituan.retrofit2.Call;
import com.sankuai.meituan.retrofit2.Header;
import com.sankuai.meituan.retrofit2.HttpUrl;
import com.sankuai.meituan.retrofit2.Interceptor;
import com.sankuai.meituan.retrofit2.Request;
import com.sankuai.meituan.retrofit2.RequestBody;
import com.sankuai.meituan.retrofit2.RequestBodyBuilder;
import com.sankuai.meituan.retrofit2.Response;
import com.sankuai.meituan.retrofit2.ResponseBody;
import com.sankuai.meituan.retrofit2.Retrofit;
import com.sankuai.meituan.retrofit2.callfactory.urlconnection.UrlConnectionCallFactory;
import com.sankuai.meituan.retrofit2.converter.gson.GsonConverterFactory;
import com.sankuai.meituan.retrofit2.raw.RawCall;
import com.sankuai.meituan.retrofit2.raw.RawResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class HornConfigManager {
    /**
     * Document and root ids from the last parsed "horn" entry; set to "N/A" after an error
     * response and copied into every log entry.
     */
    private String docId = "";
    private String rootId = "";
    /**
     * Cache window in minutes: fetchConfig serves from disk while the last request is at most this
     * old. Starts at 0 and is zeroed on error responses.
     */
    private int cacheDuration = 0;
    /**
     * Set from "pollDuration" inside a poll period, to 20 outside one and to 10 after an error
     * response; left unchanged when the "horn" entry has no pollPeriod array.
     */
    volatile int pollDuration = 1;
    /**
     * Today's dates at the configured HH:mm times, as begin/end pairs; rebuilt on each parse.
     */
    private List<Date> pollPeriods = new ArrayList<>();
    /**
     * One listener per config type; onConfigReceived replaces any earlier one for the same type.
     */
    private final Map<String, ConfigListener> configListeners = new ConcurrentHashMap<>();
    private HornService hornService;
    private Context mContext;
    /**
     * Sent negated to listeners as their first argument; set by error responses and failed
     * attempts, and reset from the "horn" entry's overTime flag (false when absent).
     */
    volatile boolean overTime = false;
    private String unionId;

    private HornConfigManager(Context context, RawCall.Factory callFactory) {
        // A null factory falls back to one built on URLConnection.
        if (callFactory == null) {
            callFactory = UrlConnectionCallFactory.create();
        }
        // Every request from the service passes through the interceptor below before the call
        // factory sends it.
        hornService = new Retrofit.Builder()
                .baseUrl("https://config-portal.example/")
                .callFactory(callFactory)
                .addInterceptor(new Interceptor() {
                    private final String mockHost = "appmock.example";
                    private final String mockScheme = "http";

                    // Redirects requests to the mock server while mocking is enabled.
                    @Override
                    public RawResponse intercept(Chain chain) throws IOException {
                        // Any failure while rewriting leaves the request unchanged, and it
                        // proceeds as built.
                        Request request = chain.request();
                        try {
                            if (HornDebug.mockEnabled) {
                                final String url = request.url();
                                final URI uri = new URI(url);
                                // Keeps the raw path and query and swaps only the scheme and host;
                                // the original host and scheme travel in headers so the mock side
                                // can tell where the call was headed.
                                HttpUrl.Builder httpBuilder = new HttpUrl.Builder()
                                        .scheme(mockScheme)
                                        .host(mockHost)
                                        .encodedPath(uri.getRawPath())
                                        .query(uri.getRawQuery());
                                request = request.newBuilder().url(httpBuilder.build().toString())
                                        .addHeader("MKOriginHost", uri.getHost())
                                        .addHeader("MKScheme", uri.getScheme())
                                        .addHeader("MKTunnelType", "http")
                                        .addHeader("MKAppID", "10")
                                        .build();
                                // unionId holds the session id stored by the latest fetchConfig.
                                if (!TextUtils.isEmpty(unionId)) {
                                    request = request.newBuilder().addHeader("mkunionid", unionId).build();
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        return chain.proceed(request);
                    }
                })
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(HornService.class);
        mContext = context;
    }

    private static volatile HornConfigManager instance;

    /**
     * Double-checked lazy singleton: the first call's context and factory win and later arguments
     * are ignored. The volatile field makes the fully built instance visible to other threads.
     */
    static HornConfigManager getInstance(Context context, RawCall.Factory callFactory) {
        if (instance == null) {
            synchronized (HornConfigManager.class) {
                if (instance == null) {
                    instance = new HornConfigManager(context, callFactory);
                }
            }
        }
        return instance;
    }

    /**
     * Each config type has three files in the horn folder of the app cache dir: ETag, last request
     * time and config map.
     */
    private File etagFile(String sharedPrefName) {
        return new File(mContext.getCacheDir() + "/horn", "final_horn_etag_" + sharedPrefName);
    }

    private File requestTimeFile(String sharedPrefName) {
        return new File(mContext.getCacheDir() + "/horn", "final_horn_request_" + sharedPrefName);
    }

    private File configFile(String sharedPrefName) {
        return new File(mContext.getCacheDir() + "/horn", "final_horn_config_" + sharedPrefName);
    }

    /**
     * Reads the single String written by saveEtag under a shared lock; a missing file or any
     * failure gives "", so the request then carries an empty If-None-Match.
     */
    private String readEtag(String sharedPrefName) {
        String etag = "";
        try {
            File file = etagFile(sharedPrefName);
            if (!file.exists()) {
                return etag;
            }
            FileInputStream fis = new FileInputStream(file);
            ObjectInputStream ois = new ObjectInputStream(fis);
            FileChannel channel = fis.getChannel();
            // tryLock returns null when another holder blocks the region; release then throws, but
            // etag is already set and is still returned.
            FileLock lock = channel.tryLock(0, Long.MAX_VALUE, true);
            etag = (String) ois.readObject();
            lock.release();
            fis.close();

        } catch (Throwable throwable) {
        }
        return etag;
    }

    /**
     * Empty ETags are not written, so the previous file stays in place. The file is deleted and
     * recreated, written under an exclusive lock, and removed again on any failure so that a
     * half-written file is not read later.
     */
    private void saveEtag(String etag, String sharedPrefName) {
        File file = null;
        try {
            if (!TextUtils.isEmpty(etag)) {
                file = etagFile(sharedPrefName);
                if (file.exists()) {
                    file.delete();
                }
                file.getParentFile().mkdirs();
                file.createNewFile();
                FileOutputStream fos = new FileOutputStream(file);
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                FileChannel channel = fos.getChannel();
                FileLock lock = channel.lock();
                oos.writeObject(etag);
                oos.flush();
                lock.release();
                fos.close();
            }
        } catch (Throwable e) {
            try {
                if (file != null && file.exists()) {
                    file.delete();
                }
            } catch (Exception ignored) {
            }
        }

    }


    /**
     * Layout: the entry count as an int, then key and value objects in turn; loadConfig reads them
     * back in the same order. A null map leaves the existing file untouched.
     */
    private void saveConfig(Map<String, String> config, String sharedPrefName) {
        if (config == null) {
            return;
        }
        try {
            File file = configFile(sharedPrefName);
            if (file.exists()) {
                file.delete();
            }
            file.getParentFile().mkdirs();
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            FileChannel channel = fos.getChannel();
            FileLock lock = channel.lock();
            oos.writeInt(config.size());
            for (Map.Entry<String, String> entry : config.entrySet()) {
                oos.writeObject(entry.getKey());
                oos.writeObject(entry.getValue());
            }
            oos.flush();
            lock.release();
            fos.close();
        } catch (Throwable e) {
        }
    }

    /**
     * A missing file or any read failure gives an empty map, never null, so callers can use the
     * result directly.
     */
    private Map<String, String> loadConfig(String sharedPrefName) {
        Map<String, String> config = null;
        try {
            File file = configFile(sharedPrefName);
            if (!file.exists()) {
                return new HashMap<String, String>();
            }
            FileInputStream fis = new FileInputStream(file);
            ObjectInputStream ois = new ObjectInputStream(fis);
            FileChannel channel = fis.getChannel();
            FileLock lock = channel.tryLock(0, Long.MAX_VALUE, true);
            int size = ois.readInt();
            config = new HashMap<String, String>();
            // Steps by two up to size*2, so it runs size times and reads one key and one value
            // each time; e.g. size 3 gives i = 0, 2, 4.
            for (int i = 0; i < size * 2; i += 2) {
                config.put((String) ois.readObject(), (String) ois.readObject());
            }
            lock.release();
            fis.close();
        } catch (Throwable e) {
            config = new HashMap<>();
        }
        return config;
    }

    /**
     * Runs one fetch cycle for the type in params "from"; the same value names the cache files and
     * the listener that applyConfig looks up. Called only from onConfigReceived, under its lock.
     */
    private void fetchConfig(ConfigUpdate configUpdate) {
        Map<String, Object> logConfig = configUpdate.logTags;
        HornEnv hornEnv = configUpdate.env;
        Map<String, Object> map = configUpdate.params;
        unionId = hornEnv.getSessionId();
        String type = (String) map.get("from");
        HornLogger.d("HORN_DEBUG", "obtain config from net::type::" + type);
        long requestTime = System.currentTimeMillis();
        HornLogger.d("HORN_DEBUG", "obtain config from net::requestTime::" + new java.util.Date(requestTime));
        long lastRequestTime = readRequestTime(type);
        HornLogger.d("HORN_DEBUG", "obtain config from net::last requestTime::" + new java.util.Date(lastRequestTime));
        long requestDuration = requestTime - lastRequestTime;
        // True means the last request is recent enough to use the cache. Example: cacheDuration 5
        // gives 300000 ms, so a request made 120000 ms ago uses the cache and one made 400000 ms
        // ago goes to the network. With no time file, lastRequestTime is -1 and the gap is the
        // current time plus one.
        boolean requestOverCacheDuration = requestDuration <= cacheDuration * 60 * 1000;
        try {

            // Inside the window the cached config is applied and no request is made; the request
            // time is not refreshed.
            if (requestOverCacheDuration) {
                HornLogger.d("HORN_DEBUG", "request duration less than " + cacheDuration + " mins, load config from cache");
                Map<String, String> configMap = loadConfig(type);
                parseHornConfig(configMap);
                applyConfig(configMap, type);
                return;
            } else {
                HornLogger.d("HORN_DEBUG", "request duration more than " + cacheDuration + " mins, load it!");
                // The time is saved before the request, so even a failed fetch opens a new cache
                // window.
                saveRequestTime(requestTime, type);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        String etag = "";
        Map<String, String> header = new HashMap<>();
        etag = readEtag(type);
        HornLogger.d("HORN_DEBUG", "logconfig header If-None-Match:" + etag);
        header.put("If-None-Match", etag);
        Call<ResponseBody> call = hornService.loadBabelConfig(map, header);


        // Up to three attempts. Each ends in the finally block, which counts the attempt, sleeps
        // 500 ms unless the code was 200 or 304, and uploads the report when both a returned ETag
        // and a report exist; the returns inside the loop also pass through it.
        int maxRetries = getMaxRetries();
        int httpCode = -1;
        String etagBack = "";
        long responseTimeStamp = -1;
        String logReport = null;
        while (maxRetries > 0) {
            try {
                // Each attempt runs a fresh clone, since a call can be executed only once.
                call = call.clone();
                Response<ResponseBody> res = call.execute();
                // A null response ends the cycle without applying anything.
                if (res == null) {
                    return;
                }
                long responseTime = System.currentTimeMillis();
                HornLogger.d("HORN_DEBUG", "::responseTime::" + new java.util.Date(responseTime));
                for (Header h : res.headers()) {
                    if ("Date".equals(h.getName())) {
                        try {
                            // The Date value is parsed without its zone suffix in the default
                            // zone, then shifted by the GMT raw offset (0) and by the default
                            // zone's raw offset; e.g. at UTC+8 a header time of 10:00 is read as
                            // 10:00 local and moved eight hours later. The result feeds the log
                            // timestamps.
                            Date date = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss", Locale.ENGLISH).parse(h.getValue());
                            TimeZone gmt = TimeZone.getTimeZone("GMT");
                            int norOffset = gmt.getRawOffset();
                            long offset = date.getTime() - norOffset;
                            TimeZone local = TimeZone.getDefault();
                            int localOffset = local.getRawOffset();
                            long localTime = offset + localOffset;
                            responseTimeStamp = localTime;
                            HornLogger.d("HORN_DEBUG", "::server responseTime::" + new java.util.Date(localTime));
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    if ("ETag".equals(h.getName())) {
                        etagBack = h.getValue();
                        HornLogger.d("HORN_DEBUG", "logconfig header ETag:" + etagBack);
                    }
                }
                httpCode = res.code();
                HornLogger.d("HORN_DEBUG", "logconfig url:" + res.url());
                HornLogger.d("HORN_DEBUG", "logconfig httpCode:" + httpCode);
                HornLogger.d("HORN_DEBUG", "logconfig message:" + res.message());
                // On 200 the report is built here but only sent from finally, and only when
                // etagBack is non-empty.
                if (httpCode == 200) {
                    if (res.body() == null) {
                        return;
                    }
                    String text = res.body().string();
                    HornLogger.d("HORN_DEBUG", "logconfig network data: " + text);
                    // An empty body gives an empty map, which is saved and overwrites the cache.
                    Map<String, String> configMap = parseJsonToMap(text);
                    // Only a readable body replaces the cached config and its ETag; otherwise the
                    // cached config is applied.
                    if (configMap != null) {
                        saveConfig(configMap, type);
                        saveEtag(etagBack, type);
                    } else {
                        configMap = loadConfig(type);
                    }
                    parseHornConfig(configMap);
                    boolean applied = applyConfig(configMap, type);
                    long applyTime200 = System.currentTimeMillis();
                    HornLogger.d("HORN_DEBUG", "::applyTime200::" + new java.util.Date(applyTime200));
                    // Built after applying, so it carries the apply time and the freshly parsed
                    // docId and rootId; it is null when there is no app key.
                    logReport = buildLogReport("200", logConfig, type, requestTime, etag, etagBack, responseTime, applyTime200, responseTimeStamp, applied, hornEnv);
                    HornLogger.d("HORN_DEBUG", "::report log::" + logReport);
                    return;
                } else if (httpCode == 304) {
                    // 304 means the stored ETag still matches: the cached map is applied and no
                    // report is built, so nothing is uploaded.
                    Map<String, String> configMap = loadConfig(type);
                    parseHornConfig(configMap);
                    boolean applied = applyConfig(configMap, type);
                    long applyTime304 = System.currentTimeMillis();
                    HornLogger.d("HORN_DEBUG", "::applyTime304::" + new java.util.Date(applyTime304));
                    HornLogger.d("HORN_DEBUG", "::applyTime304::" + applied);
                    return;
                } else {
                    // Any other code resets the horn metadata, marks overTime and applies the
                    // cache without parsing it, so the reset values stay; codes below 500 go on to
                    // the next attempt after the 500 ms sleep.
                    cacheDuration = 0;
                    docId = "N/A";
                    rootId = "N/A";
                    pollDuration = 10;
                    overTime = true;
                    pollPeriods = new ArrayList<>();
                    Map<String, String> configMap = loadConfig(type);
                    boolean applied = applyConfig(configMap, type);
                    long applyTimeOther = System.currentTimeMillis();
                    HornLogger.d("HORN_DEBUG", "::applyTimeOther::" + new java.util.Date(applyTimeOther));
                    HornLogger.d("HORN_DEBUG", "::applyTimeOther::" + applied);
                    // Server errors are not retried.
                    if (httpCode >= 500) {
                        return;
                    }
                }
            } catch (Throwable e) {
            } finally {
                // Exceptions from an attempt are swallowed and the loop goes on; httpCode keeps
                // its previous value.
                maxRetries--;
                if (!(httpCode == 200 || httpCode == 304)) {
                    sleepRetry();
                }
                if (!TextUtils.isEmpty(etagBack) && !TextUtils.isEmpty(logReport)) {
                    uploadLog(logReport);
                }
            }
        }
        // No attempt got an answer: the listener still gets the cached config, marked as failed.
        if (httpCode == -1) {
            overTime = true;
            applyConfig(loadConfig(type), type);
        }

    }

    /**
     * Passes the "customer" entry to the listener for type, with !overTime first; an empty value
     * or the literal text "null" is sent as "". Returns true only when a listener exists and the
     * call did not throw; after a throw the listener is tried once more with "" and false is
     * returned.
     */
    private boolean applyConfig(Map<String, String> configMap, String type) {
        boolean isSuccess = false;
        if (configListeners == null) {
            return isSuccess;
        }
        ConfigListener configListener = configListeners.get(type);
        try {
            String content = configMap.get("customer");
            if (configListener != null) {
                if (!TextUtils.isEmpty(content) && !"null".equals(content)) {
                    configListener.onConfigChanged(!overTime, content);
                } else {
                    configListener.onConfigChanged(!overTime, "");
                }
                isSuccess = true;
            }
        } catch (Throwable e) {
            try {
                configListener.onConfigChanged(!overTime, "");
            } catch (Throwable ignored) {

            }
        }
        return isSuccess;
    }

    /**
     * Builds a one-element JSON array. Its body carries the device and app environment and three
     * or four "config_monitor" entries: an optional one built from the horn tags, then request,
     * response and apply. "source" is "push" when horn tags were given and "poll" otherwise, and
     * each ts maps a local time onto the server clock through responseTime - serverTime.
     */
    private String buildLogReport(String responseCode, Map<String, Object> horn, String type, long requestTime, String etag, String remoteEtag, long responseTime, long applyTime, long serverTime, boolean applied, HornEnv hornEnv) {
        JSONArray jsonArray = null;
        boolean hasHorn = horn != null;
        try {
            jsonArray = new JSONArray();
            JSONObject body = new JSONObject();
            body.put("category", "fe_perf_report");
            body.put("category_type", "fe_perf");
            // Without a token there is no report.
            if (hornEnv == null || TextUtils.isEmpty(hornEnv.getAppKey())) {
                return null;
            }
            JSONObject env = new JSONObject();
            env.put("os", "Android");
            env.put("osVersion", Build.VERSION.RELEASE);
            env.put("sdkVersion", "0.0.3");
            env.put("deviceProvider", Build.MANUFACTURER);
            // Environment values fall back to "" when a lookup fails; token and deviceId come from
            // the app key and the session id.
            env.put("app", getAppPackage(mContext));
            env.put("appVersion", getAppVersion(mContext));
            env.put("deviceType", Build.MODEL);
            env.put("mccmnc", getMccmnc(mContext));
            env.put("token", valueOrDefault(hornEnv.getAppKey(), ""));
            env.put("deviceId", valueOrDefault(hornEnv.getSessionId(), ""));
            body.put("env", env);

            JSONArray logs = new JSONArray();
            /**********config_key日志***********/
            if (hasHorn) {
                // Adds docId and rootId to the caller's map itself; entries with empty keys or
                // null values are then left out of the tags.
                horn.put("docId", docId);
                horn.put("rootId", rootId);
                JSONObject hornTag = new JSONObject();
                for (Map.Entry<String, Object> entry : horn.entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    if (!(key == null || key.length() == 0) && value != null) {
                        hornTag.put(entry.getKey(), entry.getValue());
                    }
                }
                JSONObject hornLog = new JSONObject();
                hornLog.put("tags", hornTag);
                hornLog.put("type", "config_monitor");
                // This entry is stamped with the time the config was applied.
                hornLog.put("ts", elapsedSeconds(responseTime - serverTime, applyTime));
                logs.put(hornLog);
            }
            /***********请求日志**************/
            JSONObject reqTag = new JSONObject();
            reqTag.put("source", hasHorn ? "push" : "poll");
            reqTag.put("etag", etag);
            reqTag.put("docId", docId);
            reqTag.put("rootId", rootId);
            reqTag.put("key", "config_request");
            reqTag.put("value", "1");
            reqTag.put("from", type);
            JSONObject reqLog = new JSONObject();
            reqLog.put("tags", reqTag);
            reqLog.put("type", "config_monitor");
            // Example: responseTime 10000 and serverTime 9000 give an offset of 1000, so
            // requestTime 9500 becomes (9500 - 1000) / 1000 = 8.
            reqLog.put("ts", elapsedSeconds(responseTime - serverTime, requestTime));
            logs.put(reqLog);
            /**************返回日志***************/
            JSONObject resTag = new JSONObject();
            resTag.put("source", hasHorn ? "push" : "poll");
            resTag.put("etag", remoteEtag);
            resTag.put("docId", docId);
            resTag.put("rootId", rootId);
            resTag.put("key", "config_response");
            resTag.put("value", responseCode);
            resTag.put("from", type);
            JSONObject resLog = new JSONObject();
            resLog.put("tags", resTag);
            resLog.put("type", "config_monitor");
            resLog.put("ts", elapsedSeconds(responseTime - serverTime, responseTime));
            logs.put(resLog);

            /***********apply打点日志************/
            JSONObject applyTag = new JSONObject();
            applyTag.put("source", hasHorn ? "push" : "poll");
            applyTag.put("etag", remoteEtag);
            applyTag.put("docId", docId);
            applyTag.put("rootId", rootId);
            applyTag.put("key", "config_apply");
            applyTag.put("value", applied ? "1" : "0");
            applyTag.put("from", type);
            JSONObject applyLog = new JSONObject();
            applyLog.put("tags", applyTag);
            applyLog.put("type", "config_monitor");
            applyLog.put("ts", elapsedSeconds(responseTime - serverTime, applyTime));
            logs.put(applyLog);

            body.put("logs", logs);

            jsonArray.put(body);
            HornLogger.d("HORN_DEBUG", "populate network log" + jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // After a JSONException the array built so far, possibly still empty, is returned.
        return jsonArray.toString();
    }

    private String valueOrDefault(String val, String defaultVal) {
        return TextUtils.isEmpty(val) ? defaultVal : val;
    }

    private String getAppVersion(Context context) {
        String version = "";
        try {
            // Any lookup failure leaves the version as "".
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            version = packageInfo.versionName;
        } catch (Exception e) {
        }
        return version;
    }

    private String getAppPackage(Context context) {
        String pkgName = "";
        if (context != null) {
            try {
                pkgName = context.getApplicationContext().getPackageName();
            } catch (Exception e) {
            }
        }
        return pkgName;
    }

    /**
     * SIM operator code, or "" when it is empty or the lookup throws.
     */
    private String getMccmnc(Context context) {
        String mccmnc = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (!TextUtils.isEmpty(tm.getSimOperator())) {
                mccmnc = tm.getSimOperator();
            }
        } catch (Exception e) {
        }
        return mccmnc;
    }

    /**
     * Reads the "horn" entry as nested JSON; a missing or empty entry changes nothing. docId and
     * rootId are required: a missing one throws, is caught and stops the parse, leaving the later
     * fields unchanged. cacheDuration and overTime default to 0 and false.
     */
    private void parseHornConfig(final Map<String, String> config) {
        try {
            String hornJsonString = config.get("horn");
            if (TextUtils.isEmpty(hornJsonString)) {
                return;
            }
            JSONObject hornJson = new JSONObject(hornJsonString);
            docId = hornJson.getString("docId");
            rootId = hornJson.getString("rootId");
            cacheDuration = hornJson.optInt("cacheDuration");
            overTime = hornJson.optBoolean("overTime");
            // Cleared even when the new entry has no pollPeriod array.
            pollPeriods.clear();
            JSONArray pollPeriodArry = hornJson.optJSONArray("pollPeriod");
            if (pollPeriodArry != null) {
                int size = pollPeriodArry.length();
                for (int i = 0; i < size; i++) {
                    String pollPeriod = pollPeriodArry.getString(i);
                    // Each HH:mm string becomes today's date with that hour and minute, keeping
                    // the current seconds; e.g. "08:30" gives today at 08:30.
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                    Date date = new Date();
                    date.setHours(sdf.parse(pollPeriod).getHours());
                    date.setMinutes(sdf.parse(pollPeriod).getMinutes());
                    pollPeriods.add(date);
                }
                // Inside a period the server's pollDuration applies (0 when absent); outside, 20
                // is used.
                if (isInPollPeriod()) {
                    pollDuration = hornJson.optInt("pollDuration");
                } else {
                    pollDuration = 20;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return;
    }

    // Poll periods are stored as consecutive begin/end pairs.
    private boolean isInPollPeriod() {
        // Bounds are exclusive. Example: pairs 08:00-10:00 and 18:00-20:00 give true at 09:30 and
        // false at 12:00. An unpaired last entry makes get(i + 1) throw, which is caught and gives
        // false.
        try {
            boolean handled = false;
            int size = pollPeriods.size();
            Date currentTime = new Date();
            int i = 0;
            while (i < size) {
                Date periodBegin = pollPeriods.get(i);
                Date periodEnd = pollPeriods.get(i + 1);
                handled = currentTime.after(periodBegin) && currentTime.before(periodEnd);
                if (handled) {
                    return handled;
                }
                i += 2;
            }
            return handled;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Moves a local time onto the server clock by removing the offset and returns whole seconds;
     * integer division drops the remainder.
     */
    private long elapsedSeconds(long offset, long time) {
        long cost = time - offset;
        return cost / 1000;
    }

    /**
     * Maps each top-level key to its value read with getString; the "horn" entry is later parsed
     * again as JSON by parseHornConfig. Empty text gives an empty map.
     */
    private Map<String, String> parseJsonToMap(String text) {
        Map<String, String> config = null;
        try {
            if (TextUtils.isEmpty(text)) {
                config = new HashMap<>();
            } else {
                JSONObject jsonObject = new JSONObject(text);
                Iterator<String> keys = jsonObject.keys();
                config = new HashMap<>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    config.put(key, jsonObject.getString(key));
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            // Malformed JSON gives null, so the cached config is kept.
            config = null;
        }
        return config;
    }

    /**
     * Attempt count shared by the fetch loop and the upload loop.
     */
    private int getMaxRetries() {
        return 3;
    }

    /**
     * Fixed 500 ms pause between attempts; an interrupt ends it early and is swallowed.
     */
    private void sleepRetry() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Returns -1 when no time was stored or reading fails, so fetchConfig then sees a gap of the
     * current time plus one millisecond.
     */
    private long readRequestTime(String sharedPrefName) {
        long requestTime = -1L;
        try {
            File file = requestTimeFile(sharedPrefName);
            if (!file.exists()) {
                return requestTime;
            }
            FileInputStream fis = new FileInputStream(file);
            ObjectInputStream ois = new ObjectInputStream(fis);
            FileChannel channel = fis.getChannel();
            FileLock lock = channel.tryLock(0, Long.MAX_VALUE, true);
            requestTime = (long) ois.readLong();
            lock.release();
            fis.close();

        } catch (Throwable e) {
        }
        return requestTime;
    }

    /**
     * Same delete, recreate and lock steps as saveEtag; a failed write removes the file, so the
     * next read gives -1.
     */
    private void saveRequestTime(long requestTime, String sharedPrefName) {
        File file = null;
        try {
            file = requestTimeFile(sharedPrefName);
            if (file.exists()) {
                file.delete();
            }
            file.getParentFile().mkdirs();
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            FileChannel channel = fos.getChannel();
            FileLock lock = channel.lock();
            oos.writeLong(requestTime);
            oos.flush();
            lock.release();
            fos.close();
        } catch (Throwable e) {
            try {
                if (file != null && file.exists()) {
                    file.delete();
                }
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Upload reply; status stays -1 when the field is absent.
     */
    static class LogUploadResponse {
        @SerializedName("status")
        int status = -1;
    }

    /**
     * Serialised on this manager, so fetch cycles do not overlap and a slow network fetch holds up
     * other callers. The listener is stored under getConfigType(), while fetchConfig looks it up
     * under params "from".
     */
    void onConfigReceived(ConfigUpdate configUpdate) {
        synchronized (this) {
            String shareName = configUpdate.env.getConfigType();
            if (configListeners.containsKey(shareName)) {
                configListeners.remove(shareName);
            }
            configListeners.put(shareName, configUpdate.env.getConfigListener());
            // Processes other than the main one make no request; they apply what the main process
            // cached on disk, reading the files by "from" but delivering to the listener under the
            // config type.
            if (!isMainProcess(mContext)) {
                Map<String, String> configMap = loadConfig((String) configUpdate.params.get("from"));
                parseHornConfig(configMap);
                applyConfig(configMap, shareName);
                return;
            }
            fetchConfig(configUpdate);
        }
    }

    /**
     * Gets the current process name from ActivityThread by reflection and compares it with the
     * package name, ignoring case. Any failure counts as the main process, so the fetch still
     * runs.
     */
    private boolean isMainProcess(Context context) {
        boolean isMainProcess = true;
        try {
            Class<?> activityThreadClass =
                    Class.forName("android.app.ActivityThread");
            Method method = activityThreadClass.getDeclaredMethod("currentActivityThread");
            method.setAccessible(true);
            Object currentActivityThread = method.invoke(null);
            Method gerProcessName = activityThreadClass.getDeclaredMethod("getProcessName");
            gerProcessName.setAccessible(true);
            String name = (String) gerProcessName.invoke(currentActivityThread);
            isMainProcess = context.getPackageName().equalsIgnoreCase(name);
        } catch (Throwable e) {
        }

        return isMainProcess;
    }

    /**
     * Gzips the UTF-8 report, posts it as application/octet-stream and returns true only when both
     * the HTTP code and the body's status are 200. An HTTP 200 ends the loop either way, other
     * codes are retried for up to three attempts, and an exception ends it at once.
     */
    private boolean uploadLog(String logReport) {
        byte[] logData = null;
        boolean uploadSucc = false;
        if (!TextUtils.isEmpty(logReport)) {
            GZIPOutputStream gzip = null;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                gzip = new GZIPOutputStream(baos);
                gzip.write(logReport.getBytes("UTF-8"));
                gzip.flush();
                gzip.close();
                baos.close();
                // The bytes are taken only after close, once the gzip trailer has been written.
                logData = baos.toByteArray();
            } catch (Throwable e) {
            } finally {
                try {
                    baos.close();
                    if (gzip != null) {
                        gzip.close();
                    }
                } catch (IOException e) {
                }
            }
            if (logData != null) {
                RequestBody body = RequestBodyBuilder.build(logData, "application/octet-stream");
                Call<LogUploadResponse> upload = hornService.postLogData(body);
                int maxRetries = getMaxRetries();
                if (upload != null) {
                    int httpStatus = -1;
                    int status = -1;
                    while (true) {
                        try {
                            upload = upload.clone();
                            Response<LogUploadResponse> res = upload.execute();
                            if (res == null) {
                                return uploadSucc;
                            }
                            httpStatus = res.code();
                            HornLogger.d("HORN_DEBUG", "loguploader url:" + res.url());
                            HornLogger.d("HORN_DEBUG", "loguploader httpCode:" + httpStatus);
                            HornLogger.d("HORN_DEBUG", "loguploader message:" + res.message());
                            if (httpStatus == 200) {
                                if (res.body() != null) {
                                    status = res.body().status;
                                    HornLogger.d("HORN_DEBUG", "loguploader statusCode:" + status);
                                    uploadSucc = httpStatus == 200 && status == 200;
                                }
                                return uploadSucc;
                            }
                        } catch (Throwable e) {
                            return uploadSucc;
                        } finally {
                            // Runs on every exit, including the returns above, so an attempt that
                            // did not succeed sleeps 500 ms before returning or retrying.
                            maxRetries--;
                            if (!(httpStatus == 200 && status == 200)) {
                                sleepRetry();
                            }
                        }
                        // Only non-200 responses are retried.
                        if (maxRetries <= 0) {
                            return uploadSucc;
                        }
                    }
                }
            }
        }
        return uploadSucc;
    }
}
