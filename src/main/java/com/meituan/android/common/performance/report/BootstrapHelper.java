/*
 * Singleton that gathers data from registered ReportItems and sends one combined JSON body through
 * ReportSender. A single-thread scheduler first touches PerformanceDatabase, then every 30 minutes
 * posts a gather to the Collecter handler thread. flush instead runs a gather on the scheduler
 * thread. Item data is grouped by type into logs and tsd arrays placed next to the environment
 * from PerformanceAgent. destroy stops both threads and clears the singleton, so the next
 * getInstance builds fresh ones.
 */
package com.meituan.android.common.performance.report;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.meituan.android.common.performance.PerformanceAgent;
import com.meituan.android.common.performance.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BootstrapHelper {

    private static volatile BootstrapHelper instance = null;

    private ScheduledExecutorService scheduler;
    private ConcurrentHashMap<String, ReportItem> collectors;

    private HandlerThread collectThread;
    private Handler handler;

    private BootstrapHelper() {

        // The scheduler is single-threaded, so the database task submitted below runs before any
        // flush or timed gather.
        scheduler = Executors.newSingleThreadScheduledExecutor();
        collectors = new ConcurrentHashMap();
        collectThread = new HandlerThread("Collecter");
        collectThread.start();
        handler = new Handler(collectThread.getLooper());
        scheduler.submit(new Runnable() {
            @Override
            public void run() {
                // Init db
                PerformanceDatabase.getInstance();
            }
        });
        // 时间控制
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // The first timed run comes 30 minutes after construction, then repeats every 30
                // minutes.
                dispatch(2);
            }
        }, 30, 30, TimeUnit.MINUTES);
        Logger.debug("PerformanceManager", "启动session定时上报");
    }

    public static BootstrapHelper getInstance() {
        if (null == instance) {
            synchronized (BootstrapHelper.class) {
                if (null == instance) {
                    instance = new BootstrapHelper();
                }
            }
        }
        return instance;
    }

    public Looper getLooper() {
        // Returns null once the thread has quit, for example after destroy.
        if (null == collectThread || !collectThread.isAlive())
            return null;

        return collectThread.getLooper();
    }

    public void flush() {
        // After destroy the scheduler is null, so flush does nothing.
        if (null != scheduler && !scheduler.isShutdown()) {
            scheduler.submit(new Runnable() {
                @Override
                public void run() {
                    dispatch(1);
                }
            });
        }
    }

    // 2: gather on the collect thread, 1: gather on the calling thread
    private void dispatch(final int type) {

        if (type == 2) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    gatherData(type);
                }
            });
        } else if (type == 1) {
            gatherData(type);
        }
    }

    private void gatherData(int type) {

        List<String> listJson = new ArrayList();
        List<String> listTsd = new ArrayList();

        for (String key : collectors.keySet()) {
            ReportItem item = collectors.get(key);
            if (null == item)
                continue;

            String data = "";
            // Type 2 takes each item's body and calls send on the item; type 1 takes its url
            // instead and does not call send.
            if (type == 2) {
                data = item.getBody();
                item.send();
            } else if (type == 1) {
                data = item.getUrl();
            }

            // Items with no data are skipped, and items of any type other than logs or tsd are
            // dropped.
            if (TextUtils.isEmpty(data))
                continue;

            if (TextUtils.equals(item.getType(), "logs")) {
                listJson.add(data);
            } else if (TextUtils.equals(item.getType(), "tsd")) {
                listTsd.add(data);
            }

        }

        // Nothing is uploaded when both lists are empty.
        if (listJson.size() != 0 || listTsd.size() != 0) {
            upload(listJson, listTsd);
        }
    }


    private void upload(List<String> listJson, List<String> listTsd) {
        JSONObject body = new JSONObject();
        // env is always added; a missing logs or tsd key means that list was empty.
        JSONObject env = PerformanceAgent.getEnvironment().toJson();
        try {
            body.put("env", env);
        } catch (JSONException ignored) {
        }

        if (listJson.size() > 0) {
            JSONArray arrary = new JSONArray();
            printItemsLine(listJson, arrary);
            try {
                body.put("logs", arrary);
            } catch (JSONException ignored) {
            }
        }
        if (listTsd.size() > 0) {
            JSONArray arrary = new JSONArray();
            printItemsLine(listTsd, arrary);
            try {
                body.put("tsd", arrary);
            } catch (JSONException ignored) {
            }
        }

        ReportSender.report("http://perf-collector.example/api/collect", body.toString());
    }

    private void printItemsLine(List<String> list, JSONArray arr) {

        if (null == list || list.size() == 0 || null == arr)
            return;
        for (String item : list) {
            JSONObject object = null;
            try {
                // Strings that do not parse as JSON objects are skipped instead of failing the
                // whole upload.
                object = new JSONObject(item);
            } catch (JSONException ignored) {

            } finally {
                if (null != object)
                    arr.put(object);
            }
        }
    }

    public void register(ReportItem item) {
        // A second item with the same key is ignored, and the first one stays registered.
        collectors.putIfAbsent(item.getKey(), item);
    }

    public void unregister(ReportItem item) {
        collectors.remove(item.getKey());
    }

    public void destroy() {
        if (null != collectThread) {
            // Quitting the looper discards gathers already posted to it.
            collectThread.quit();
        }
        if (null != scheduler) {
            try {
                // shutdown stops further timed runs; a task that was already submitted may still
                // run.
                scheduler.shutdown();
            } catch (Throwable ignored) {
            }

            scheduler = null;
        }
        instance = null;
    }
}
