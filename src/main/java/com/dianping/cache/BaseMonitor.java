/*
 * Collects per-request network measurements, filters them by a sample rate, formats each one as a
 * tab-separated line and uploads them in batches. Every report overload funnels into
 * enqueueRecord. That method first refreshes the per-url rate map from the shared log config, then
 * appends the line to pendingRecords under that list's lock. The first record into an empty list
 * schedules flushTask on the main-thread handler 15 seconds later, while a backlog above 15
 * records is handed off at once. Either way an UploadTask on the shared thread pool joins the
 * lines and posts them in the format chosen by version().
 */
package com.dianping.cache;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.dianping.log.LogConfig;
import com.dianping.log.LogConfigHolder;
import com.dianping.monitor.DeviceUtil;
import com.dianping.monitor.MonitorReporter;
import com.dianping.monitor.NetworkHelper;

public abstract class BaseMonitor implements MonitorReporter {


    /**
     * Read only to decide whether debug log lines are written; CrashMonitor copies it once when
     * its class is initialised.
     */
    public static boolean DEBUG = false;

    //采样率
    private static ConcurrentHashMap<String, Integer> sampleRates = new ConcurrentHashMap<String, Integer>();
    final Context context;

    final NetworkHelper networkHelper;
    private CrashMonitor crashMonitor;
    private CacheManager hijackMonitor;

    /**
     * Static and overwritten by each constructor with the device model, so all instances write the
     * most recent value into the device field.
     */
    private static String deviceId = "";

    /**
     * Shared by all instances; because the queue is unbounded, the pool stays at its 2 core
     * threads and extra uploads wait in the queue rather than starting a third thread.
     */
    private static Executor executor = new ThreadPoolExecutor(2, 3, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    protected String batchUrl;
    final String speedUrl;
    final String configUrl;

    /**
     * Bound to the main looper, so flushTask runs on the main thread; it only copies the list
     * there and leaves the network work to the executor.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Guarded by its own monitor; holds formatted lines waiting for upload, trimmed so that at
     * most 17 are held right after an add.
     */
    final LinkedList<String> pendingRecords = new LinkedList<String>();
    boolean flushing;
    final Random random = new Random();
    final int appId;
    final int deviceType;

    /**
     * nextInt(101) yields 0 to 100 inclusive, so a rate of 100 keeps every record.
     */
    final int sampleRange = 101;

    /**
     * Besides storing fields, construction writes appId into CacheRegistry.sequence, overwrites
     * the shared deviceId and obtains the CrashMonitor and CacheManager singletons.
     * CrashMonitor.getInstance keeps whichever instance was created first, so a second BaseMonitor
     * with another appId still gets the first crash monitor.
     */
    public BaseMonitor(Context context, int appId) {
        this.context = context;
        batchUrl = "http://monitor.example/broker-service/commandbatch?";
        speedUrl = "http://monitor.example/broker-service/api/speed?";
        configUrl = "http://monitor.example/broker-service/api/config?";

        this.appId = appId;
        CacheRegistry.sequence = appId;
        networkHelper = new NetworkHelper(context);
        deviceType = DeviceUtil.getDeviceType(context);
        deviceId = DeviceUtil.getDeviceModel();

        crashMonitor = CrashMonitor.getInstance(context, appId, "http://monitor.example/broker-service/crashlog");
        hijackMonitor = CacheManager.getInstance(context, appId, "http://monitor.example/broker-service/api/hijack?");
        registerConfigListener();
    }

    /**
     * Hands LogConfigHolder a config whose isEnabled returns false, whose app id is appId as text
     * and whose union id comes from fetchUnionId, so a failing computeUnionId yields an empty
     * string. Nothing is registered when context is null.
     */
    public void registerConfigListener() {
        if (context != null) {
            LogConfigHolder.getInstance().register(context, new LogConfig() {
                @Override
                public boolean isEnabled() {
                    return false;
                }

                @Override
                public String getAppId() {
                    return "" + appId;
                }

                @Override
                public String getUnionId() {
                    return BaseMonitor.this.fetchUnionId();
                }
            });
        }
    }

    /**
     * Leaves callsite null, which is written as an empty field.
     */
    @Override
    public void report(long timestamp, String url, int networkType, int responseType,
                       int errorCode, int responseSize, int costTime, int requestCount, String exception, int sampleRate) {
        enqueueRecord(timestamp, url, networkType, responseType, errorCode,
                responseSize, costTime, requestCount, exception, null, sampleRate);
    }

    @Override
    public void report(long timestamp, String url, int networkType, int responseType,
                       int errorCode, int responseSize, int costTime, int requestCount, String exception, String callsite, int sampleRate){
        enqueueRecord(timestamp, url, networkType, responseType, errorCode,
                responseSize, costTime, requestCount, exception, callsite, sampleRate);
    }

    /**
     * Passes a rate of 100, which keeps the record unless a per-url rate from the config overrides
     * it; callsite is null and becomes an empty field.
     */
    @Override
    public void report(long timestamp, String url, int networkType, int responseType,
	        int errorCode, int responseSize, int costTime, int requestCount, String exception) {
        enqueueRecord(timestamp, url, networkType, responseType, errorCode,
                responseSize, costTime, requestCount, exception, null, 100);
    }

    /**
     * Last config text parsed; it starts empty, so the first non-empty config is always parsed.
     */
    private String lastConfig = "";

    /**
     * Parses a JSON array such as [{"id":"u","sample":0.25}] into u -> 25, truncating the product
     * to int. Empty or unchanged config text returns early, which keeps parsing off the path of
     * each report. Entries without an id are skipped, and a missing sample gives NaN, which casts
     * to 0. lastConfig is updated before parsing, so if a JSONException stops the loop, the
     * entries read so far stay and the same text is not parsed again.
     */
    private void refreshSampleRates() {
        synchronized (this) {
            String config = LogConfigHolder.getInstance().getConfig();
            if (TextUtils.isEmpty(config) || lastConfig.equals(config)) {
                return;
            }
            lastConfig = config;
            try {
                JSONArray array = new JSONArray(config);
                sampleRates.clear();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject root = array.getJSONObject(i);
                    if (root != null) {
                        String id = root.optString("id");
                        int sampleRate = (int) (root.optDouble("sample") * 100);
                        if (!TextUtils.isEmpty(id)) {
                            sampleRates.put(id, sampleRate);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Nothing is recorded while the "base" switch in the log config is off. Otherwise a per-url
     * rate from the config replaces the caller's rate before sampling.
     */
    private void enqueueRecord(long timestamp, String url, int networkType, int responseType,
                       int errorCode, int responseSize, int costTime, int requestCount, String exception, String callsite, int sampleRate) {
        refreshSampleRates();
        if(LogConfigHolder.getInstance().isEnabled("base")){
            if (!TextUtils.isEmpty(url) && sampleRates.containsKey(url)) {
                Integer rate = (Integer) sampleRates.get(url);
                if (rate != null) {
                    sampleRate = rate.intValue();
                }
            }
            // keep the record according to the sample rate (in percent)
            if (sampleRate <= 0 || random.nextInt(sampleRange) <= sampleRate) {
                StringBuilder sb = new StringBuilder();
                // A zero timestamp or network type is replaced by the current time or the live
                // network type.
                sb.append(timestamp == 0 ? System.currentTimeMillis() : timestamp);
                sb.append('\t');
                sb.append(networkType == 0 ? networkHelper.getNetworkType() : networkType);
                sb.append('\t');
                sb.append(deviceType);
                sb.append('\t');
                sb.append(responseType);
                sb.append('\t');
                // If encoding throws, for instance on a null url, the raw url is written instead
                // so the field is still present.
                try {
                    sb.append(URLEncoder.encode(url, "utf-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                    sb.append(url);
                }
                sb.append('\t');
                // Integer division truncates toward zero, so codes from -199 to -100 give -1; for
                // example -150/100 is -1. Such codes become -199 when no network is available.
                if (errorCode / 100 == -1 && !NetworkHelper.isNetworkAvailable(context)) {
                    errorCode = -199;
                }
                sb.append(errorCode);

                sb.append('\t');
                // A constant 1 is written in this column for every record.
                sb.append(1);
                sb.append('\t');
                sb.append(responseSize);
                sb.append('\t');
                sb.append(costTime);
                sb.append('\t');
                sb.append(requestCount);
                sb.append('\t');
                sb.append(exception == null ? "" : exception);
                // With the default version() of 4, the device model and callsite add two trailing
                // fields; version 3 lines end at the exception field.
                if(version() >= 4){
                    sb.append('\t');
                    sb.append(deviceId == null ? "" : deviceId);
                }
                if(version() >= 4){
                    sb.append('\t');
                    sb.append(callsite == null ? "" : callsite);
                }

                String record = sb.toString();
                // The switch is read again before queueing, so a record built after it was turned
                // off is dropped.
                if(LogConfigHolder.getInstance().isEnabled("base")){
                    synchronized (pendingRecords) {
                        int size = pendingRecords.size();
                        // Drops the oldest entries so that at most 16 remain before the add; size
                        // then counts what was there before the new line.
                        while (size > 16) {
                            pendingRecords.removeFirst();
                            size--;
                        }
                        pendingRecords.addLast(record);
                        // An empty list before this add starts a 15-second timer, and later
                        // records ride on that timer; removing first keeps only one timer pending.
                        // With 16 already waiting, all 17 lines go out at once. A timer still
                        // pending then finds an empty list, and UploadTask skips empty lists.
                        if (!flushing && size == 0) {
                            handler.removeCallbacks(flushTask);
                            handler.postDelayed(flushTask, 15000);
                        } else if (!flushing && size > 15) {     // upload at once when more than 15 records are pending
                            // The task gets a copy, so the upload runs outside the lock while new
                            // records keep arriving.
                            LinkedList<String> temp = new LinkedList<String>();
                            temp.addAll(pendingRecords);
                            pendingRecords.clear();

                            executor.execute(new UploadTask(temp));
                        }
                    }

                }
            }

        }else {
            if(DEBUG){
                Log.d("basemonitor", "disable upload.");
            }
        }


    }

    @Override
    public void report(long timestamp, String url, int networkType, int responseType,
                       int errorCode, int responseSize, int costTime, int requestCount, String exception, String callsite) {
        enqueueRecord(timestamp, url, networkType, responseType, errorCode,
                responseSize, costTime, requestCount, exception, callsite, 100);
    }

    /**
     * Copies and clears the list under the same lock as enqueueRecord, so no line lands in two
     * batches, then queues the upload.
     */
    private final Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            synchronized (pendingRecords) {
                LinkedList<String> temp = new LinkedList<String>();
                temp.addAll(pendingRecords);
                pendingRecords.clear();
                executor.execute(new UploadTask(temp));
            }
        }
    };

    /**
     * Although it subclasses Thread, it is only passed to the executor, so run() executes on a
     * pool thread.
     */
    private class UploadTask extends Thread {
        private LinkedList<String> records;

        public UploadTask(LinkedList<String> records) {
            this.records = records;
        }

        @Override
        public void run() {
            if (records != null && !records.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                if (records.size() > 0) {
                    for (String line : records) {
                        sb.append(line).append('\n');
                    }
                }
                // Version 4 posts the compressed body and version 3 posts a form body; any other
                // value sends nothing and the batch is dropped.
                if (version() == 4) {
                    postCompressedReport(sb.toString());
                } else if(version() == 3 ){
                    postFormReport(sb.toString());
                }

            }
        }
    }

    /**
     * Protocol version sent with each request; it also picks the line layout and the upload path.
     */
    protected int version() {
        return 4;
    }

    @Override
    public String getFileName(String url) {
        if (url == null || url.length() == 0) {
            return "";
        }

        int end = url.indexOf('?');
        if (end < 0) {
            end = url.length();
        }
        int start = url.lastIndexOf('/', end);
        if (start < 0) {
            start = -1;
        }
        start++;
        return url.substring(start, end);
    }


    /**
     * Supplied by subclasses; it may throw, because fetchUnionId catches any exception.
     */
    protected abstract String computeUnionId();

    /**
     * Returns an empty string when computeUnionId throws, so the upload still goes out and the
     * config listener still answers.
     */
    private String fetchUnionId() {
        String unionId = "";
        try {
            unionId = computeUnionId();
        } catch (Exception e) {
            e.printStackTrace();
            if(DEBUG){
                Log.e("basemonitor", "获取unionid出现异常啦!!");
            }
        }
        return unionId;
    }

    /**
     * 上报流量 form表单提交
     */
    private void postFormReport(String record) {

        // The body is v, p and unionId, then c= and a newline, then the batch lines as they are,
        // with no further form encoding. The outcome only selects a debug log message; a failed
        // batch is not queued again, and the streams and connection are closed in finally whatever
        // happened.
        if (!TextUtils.isEmpty(record)) {
            String unionId = fetchUnionId();
            HttpURLConnection conn = null;
            OutputStream out = null;
            InputStream in = null;
            try {
                StringBuilder sb = new StringBuilder();

                sb.append("v=")
                  .append(version())
                  .append("&p=")
                  .append(appId)
                  .append("&unionId=")
                  .append(unionId)
                  .append("&c=\n")
                  .append(record.toString());
                String request = sb.toString();
                // Uses batchUrl as it is; the parameters travel in the body, unlike in
                // postCompressedReport.
                conn = (HttpURLConnection) new URL(batchUrl).openConnection();
                conn.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");

                out = conn.getOutputStream();
                out.write(request.getBytes("utf-8"));

                in = conn.getInputStream();

                // getInputStream throws on error statuses, so most failures reach the catch; this
                // check only chooses the log line.
                boolean success = conn.getResponseCode() / 100 == 2;
                if (success) { // success
                    if(DEBUG) Log.d("BaseMonitorService", "BaseMonitor report send success");
                } else {
                    if(DEBUG) Log.e("BaseMonitorService", "Failed to send BaseMonitor report");
                }
            } catch (Exception e) {
                if(DEBUG) Log.e("BaseMonitorService", "Failed to send BaseMonitor report");
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }

            }
        }

    }

    /**
     * 上报流量，正文处理后提交
     */
    private void postCompressedReport(String record) {
        // Appends v, p and unionId as a query string to batchUrl, which ends in '?', and sends
        // only the bytes returned by DeviceUtil.compress as the body. If compress returns null,
        // the POST goes out with an empty body. The lines become bytes in the platform default
        // charset, unlike the explicit utf-8 of the form path.
        if (!TextUtils.isEmpty(record)) {
            String unionId = fetchUnionId();
            HttpURLConnection conn = null;
            OutputStream out = null;
            InputStream in = null;
            try {
                StringBuilder sb = new StringBuilder();
                sb.append(batchUrl)
                        .append("v=")
                        .append(version())
                        .append("&p=")
                        .append(appId)
                        .append("&unionId=")
                        .append(unionId);
                String request = sb.toString();

                conn = (HttpURLConnection) new URL(request).openConnection();
                conn.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");

                out = conn.getOutputStream();

                byte[] buffer = DeviceUtil.compress(record.toString().getBytes());
                if (buffer != null) {
                    out.write(buffer);
                }

                in = conn.getInputStream();

                boolean success = conn.getResponseCode() / 100 == 2;
                if (success) { // success
                    if(DEBUG) Log.d("BaseMonitorService", "BaseMonitor report send success");
                } else {
                    if(DEBUG) Log.e("BaseMonitorService", "Failed to send BaseMonitor report");
                }
            } catch (Exception e) {
                if(DEBUG) Log.e("BaseMonitorService", "Failed to send BaseMonitor report");
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }
}
