/*
 * Builds and sends the periodic reports on one single-thread executor, so stats uploads and the
 * uploadAll sweep never overlap and run in submission order. uploadStats splits each key's batches
 * into transient "tsd" items and persistent "logs" items, wraps them with the device environment
 * and hands them to ReportSender. uploadAll sends stored crashes through ReportSender, one HTTP
 * request each, then sends stored ANRs and caught exceptions as Babel events. Stored records are
 * deleted only after a successful send, and each path returns quietly when the agent's environment
 * is missing.
 */
package com.meituan.android.common.performance.report;

import android.content.Context;
import android.text.TextUtils;

import com.meituan.android.common.babel.Babel;
import com.meituan.android.common.babel.BabelEvent;
import com.meituan.android.common.babel.BabelUserProvider;
import com.meituan.android.common.performance.PerformanceAgent;
import com.meituan.android.common.performance.sink.ReportData;
import com.meituan.android.common.performance.entity.anr.AnrRecord;
import com.meituan.android.common.performance.crash.CrashEntity;
import com.meituan.android.common.performance.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ReportUploader {
    /**
     * A single worker runs every upload task one after another, which also keeps ReportSender's
     * blocking retries off the caller's thread.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    public void uploadStats(final Map<String, ArrayList<ReportData>> reportGroups) {
        // A task submitted to a shut-down executor would be rejected, so the call is dropped here
        // instead.
        if (executor == null || executor.isShutdown()) {
            return;
        }
        // reportGroups is read later, on the worker thread, so the caller should not change the
        // map after handing it over.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                Logger.debug("PerformanceManager", "启动统计数据上报");

                // The environment is read when the task runs, not when it is submitted; if it is
                // missing, the whole batch is dropped and not retried.
                DeviceEnvironment environment = PerformanceAgent.getEnvironment();
                if (environment == null) {
                    return;
                }
                // One env object is shared by every key's payload.
                JSONObject obj = environment.toJson();

                for (String reportKey : reportGroups.keySet()) {

                    JSONObject reportData = new JSONObject();
                    JSONArray tsdNetItems = new JSONArray();
                    JSONArray logNetItems = new JSONArray();

                    ArrayList<ReportData> reports = reportGroups.get(reportKey);

                    for (ReportData batch : reports) {
                        JSONArray items = batch.items;

                        // Items from all batches under one key are merged, persistent batches
                        // feeding logs and the rest feeding tsd. Example: a transient batch of 2
                        // items plus a persistent batch of 1 gives tsd 2 items and logs 1. An
                        // entry that is not a JSON object is skipped without stopping the loop.
                        for (int i = 0; i < items.length(); i++) {
                            try {
                                if (batch.persistent) {
                                    logNetItems.put(items.getJSONObject(i));
                                } else {
                                    tsdNetItems.put(items.getJSONObject(i));
                                }
                            } catch (JSONException ignore) {
                            }
                        }
                    }

                    try {
                        // Empty arrays are left out, so the payload carries only sections that
                        // hold data.
                        if (tsdNetItems.length() > 0) {
                            reportData.put("tsd", tsdNetItems);
                        }
                        reportData.put("env", obj);

                        if (logNetItems.length() > 0) {
                            reportData.put("logs", logNetItems);
                        }
                    } catch (JSONException ignore) {
                    }

                    // A key whose batches held no items sends nothing, even though env was added.
                    if (tsdNetItems.length() > 0 || logNetItems.length() > 0) {
                        // This call is synchronous on the worker, so each key's upload, retries
                        // included, finishes before the next key starts.
                        ReportSender.report(reportKey, reportData.toString());
                    }
                }
            }
        });
    }

    /**
     * Runs only from the uploadAll task. It sends one request per stored crash, and a crash is
     * deleted only when its own callback sees status 200.
     */
    private void uploadCrashes() {
        Logger.debug("PerformanceManager", "crash数据上报开始");
        List<CrashEntity> crashEntities;
        crashEntities = CrashStorage.loadAll();
        if (crashEntities == null || crashEntities.size() == 0) {
            Logger.debug("PerformanceManager", "crash数据不存在");
            return;
        }

        final DeviceEnvironment environment = PerformanceAgent.getEnvironment();
        // Without an environment or an app name nothing is sent, and the stored crashes stay for a
        // later sweep.
        if (environment == null || TextUtils.isEmpty(environment.getAppName())) {
            return;
        }

        JSONObject jsonObject = null;
        for (int i = 0; crashEntities != null && i < crashEntities.size(); i++) {
            CrashEntity crashEntity = crashEntities.get(i);
            if (crashEntity == null) {
                continue;
            }

            try {
                // Event shape: nm and tm, plus a val object holding the log, guid, activity name,
                // crash version and, when present, option.
                jsonObject = new JSONObject();
                jsonObject.put("nm", "crash");
                jsonObject.put("tm", crashEntity.getTimestamp());
                JSONObject json = new JSONObject();
                json.put("log", crashEntity.getLog());
                json.put("guid", crashEntity.getGuid());
                json.put("c_activity_name", crashEntity.getActivityName());
                json.put("crashVersion", crashEntity.getCrashVersion());
                if (!TextUtils.isEmpty(crashEntity.getOption())) {
                    json.put("option", crashEntity.getOption());
                }

                jsonObject.put("val", json);
            } catch (JSONException e) {
            } finally {
                // The finally block still sends if a put above failed partway, because jsonObject
                // was already created; the event then carries whatever fields were set before the
                // failure.
                if (jsonObject != null) {
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put(jsonObject);

                    // The single event is wrapped in an evs array inside a fresh envelope object,
                    // which then receives the device and crash fields.
                    jsonObject = null;
                    try {
                        jsonObject = new JSONObject();
                        jsonObject.put("evs", jsonArray);
                    } catch (JSONException e) {
                    }

                    try {

                        jsonObject.put("ch", crashEntity.getPageId());
                        jsonObject.put("ct", "android");
                        jsonObject.put("dm", environment.getDeviceType());
                        jsonObject.put("sc", environment.getScreenResolution());

                        // Keys take the values written here as they stand, for example cityid from
                        // getCost(), net from getPageUrl(), os from getSourceTag() and ch from
                        // getPageId().
                        jsonObject.put("cityid", crashEntity.getCost());
                        String uuid = crashEntity.getUuid();
                        // The crash's own uuid is used first, then the environment's, and an empty
                        // string if both are missing.
                        if (TextUtils.isEmpty(uuid)) {
                            uuid = environment.getUuid() != null ? environment.getUuid() : "";
                        }
                        jsonObject.put("uuid", uuid);
                        jsonObject.put("app", environment.getAppVersion());
                        jsonObject.put("net", crashEntity.getPageUrl());
                        jsonObject.put("os", crashEntity.getSourceTag());
                        jsonObject.put("appnm", environment.getAppName());
                        jsonObject.put("brand", environment.getDeviceProvider());
                        jsonObject.put("model", environment.getDeviceType());
                        jsonObject.put("did", environment.getDeviceId());

                    } catch (JSONException e) {
                    }

                    StringBuilder content = new StringBuilder();

                    // The body is form-style, type=stat&content= followed by the URL-encoded JSON,
                    // and reportCrash then gzips it.
                    content.append("type=stat&content=");
                    String urlEncoderStr = "";
                    try {
                        urlEncoderStr = URLEncoder.encode(jsonObject.toString(), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // An empty encoded string returns from the whole method, so later crashes in
                    // the list are not sent in this sweep.
                    if (TextUtils.isEmpty(urlEncoderStr)) {
                        return;
                    }
                    content.append(urlEncoderStr);

                    //上报
                    Logger.debug("PerformanceManager", "crash数据为:" + jsonObject.toString());
                    // Blocking call: the next crash is built only after this request and its
                    // retries have finished.
                    ReportSender.reportCrash("https://mreport.example/data/collect.json", content.toString(), new ReportCallback() {
                        @Override
                        public void onResult(int status) {
                            // A status of 200 deletes this crash only; the others wait for their own.
                            if (status == 200) {
                                CrashStorage.delete(crashEntity.getGuid());
                            }
                        }
                    });
                }
            }
        }
        Logger.debug("PerformanceManager", "crash数据上报完毕");

    }

    /**
     * Sends the stored ANRs as one batch of Babel events and clears the ANR store only when Babel
     * reports success.
     */
    private void uploadAnrs() {
        Context context = PerformanceAgent.getContext();
        final DeviceEnvironment environment = PerformanceAgent.getEnvironment();
        if (context == null || environment == null)
            return;

        // The result is used without a null check, so loadAll has to return a list, which may be
        // empty.
        final List<AnrRecord> anrs = AnrStorage.loadAll();

//        上报BabelClient
        final List<BabelEvent> events = new ArrayList<>();

        if (anrs.size() > 0) {
            List<AnrRecord> anrWithInfo = new ArrayList<>();
            List<AnrRecord> anrWithoutInfo = new ArrayList<>();
            // Records are split by whether a traces string was captured; null entries are skipped.
            for (int i = 0; i < anrs.size(); i++) {
                AnrRecord anrRecord = anrs.get(i);
                if (anrRecord == null) {
                    continue;
                }
                if (TextUtils.isEmpty(anrRecord.getTrace())) {
                    anrWithoutInfo.add(anrRecord);
                } else {
                    anrWithInfo.add(anrRecord);
                }
            }

            // When no record has traces, every record without traces is sent.
            if (anrWithInfo.size() <= 0) {
                anrWithInfo.addAll(anrWithoutInfo);
            } else {//跳过与有traces记录5秒内desc相同的无traces记录
                // The size is fixed before the loop, so records without traces that are appended
                // below are never compared as matches.
                int anrWithInfoSize = anrWithInfo.size();
                for (int j = 0; j < anrWithoutInfo.size(); j++) {
                    AnrRecord anrWithoutInfoRecord = anrWithoutInfo.get(j);
                    boolean needAdd = true;
                    for (int k = 0; k < anrWithInfoSize; k++) {
                        AnrRecord anrWithInfoRecord = anrWithInfo.get(k);
                        // Example: a traced ANR at 10000 ms with desc "X" suppresses an untraced
                        // one at 14000 ms with desc "X", but not one at 16000 ms or one with a
                        // different desc.
                        if (Math.abs(anrWithInfoRecord.getTimestamp() - anrWithoutInfoRecord.getTimestamp()) <= 5000L &&
                                TextUtils.equals(anrWithInfoRecord.getDesc(), anrWithoutInfoRecord.getDesc())) {
                            needAdd = false;
                        }
                    }
                    if (needAdd) {
                        anrWithInfo.add(anrWithoutInfoRecord);
                    }
                }
            }

            // Send order: traced records first, then the untraced records that survived.
            for (int i = 0; i < anrWithInfo.size(); i++) {
                AnrRecord anrRecord = anrWithInfo.get(i);
                BabelEvent.BabelEventBuilder builder = new BabelEvent.BabelEventBuilder();
                builder.setType("anr");
                builder.setTime(anrRecord.getTimestamp());
                builder.setContent(anrRecord.getActivity() + "\n" + anrRecord.getMain());

                // Every extra is a string value; a getter that returns null puts a null value into
                // the map.
                Map<String, String> map = new HashMap<>();
                map.put("otherThread", anrRecord.getOther());
                map.put("tracesInfo", anrRecord.getTrace());

                map.put("guid", anrRecord.getGuid());
                map.put("activity", anrRecord.getActivity());
                map.put("c_activity_name", anrRecord.getActivitys());
                map.put("anrVersion", anrRecord.getVersion());
                map.put("errorInfo", anrRecord.getError());
                map.put("desc", anrRecord.getDesc());
                map.put("ch", anrRecord.getChannel());
                map.put("cityid", String.valueOf(anrRecord.getCity()));
                map.put("net", anrRecord.getNetwork());

                builder.setExtras(map);
                events.add(builder.build());
            }

            if (events.size() > 0) {
                // A new client is built for each sweep; the provider supplies the environment
                // token as the app key and a uuid.
                Babel.BabelClient babelClient = new Babel.BabelClient(context);
                babelClient.setUserProvider(new BabelUserProvider() {
                    @Override
                    public String getAppKey() {
                        return environment.getToken();
                    }

                    @Override
                    public String getUuid() {
                        // The uuid comes from the first stored record, even when that record was
                        // dropped as a duplicate, and falls back to the environment's when empty.
                        String uuid = anrs.get(0).getUuid();
                        return TextUtils.isEmpty(uuid) ? environment.getUuid() : uuid;
                    }
                });

                babelClient.build().report(events, new Babel.BabelSendCallback() {
                    @Override
                    public void onComplete(boolean succeeded) {
                        if (succeeded) {
                            // Clears the ANR store as a whole, including untraced records that
                            // were dropped as duplicates and never sent.
                            AnrStorage.clear();
                        }
                    }
                });
            }
        }

    }

    /**
     * Follows the same Babel flow for caught exceptions read from CrashStore, a different store
     * from the CrashStorage used for crashes. Each one becomes a catchexception event, and the
     * store is cleared only on success.
     */
    private void uploadCatchExceptions() {
        Context context = PerformanceAgent.getContext();
        final DeviceEnvironment environment = PerformanceAgent.getEnvironment();
        if (context == null || environment == null)
            return;

        // Used without a null check, like the ANR list.
        final List<CrashEntity> catchExceptions = CrashStore.loadCrashes();

        final List<BabelEvent> events = new ArrayList<>();

        for (int i = 0; i < catchExceptions.size(); i++) {
            CrashEntity catchException = catchExceptions.get(i);
            if (catchException == null) {
                continue;
            }
            BabelEvent.BabelEventBuilder builder = new BabelEvent.BabelEventBuilder();
            builder.setType("catchexception");
            builder.setTime(catchException.getTimestamp());
            builder.setContent(catchException.getLog());

            Map<String, String> map = new HashMap<>();
            map.put("guid", catchException.getGuid());
            map.put("c_activity_name", catchException.getActivityName());
            map.put("crashVersion", catchException.getCrashVersion());
            map.put("ch", catchException.getPageId());
            map.put("cityid", String.valueOf(catchException.getCost()));
            map.put("net", catchException.getPageUrl());
            // option is added only when non-empty, as in the crash payload.
            if (!TextUtils.isEmpty(catchException.getOption())) {
                map.put("option", catchException.getOption());
            }

            builder.setExtras(map);
            events.add(builder.build());
        }

        if (events.size() > 0) {
            Babel.BabelClient babelClient = new Babel.BabelClient(context);
            babelClient.setUserProvider(new BabelUserProvider() {
                @Override
                public String getAppKey() {
                    return environment.getToken();
                }

                @Override
                public String getUuid() {
                    String uuid = "";
                    // A null first entry is tolerated here: uuid stays empty, so the environment's
                    // uuid is used.
                    if (catchExceptions.get(0) != null) {
                        uuid = catchExceptions.get(0).getUuid();
                    }
                    return TextUtils.isEmpty(uuid) ? environment.getUuid() : uuid;
                }
            });

            babelClient.build().report(events, new Babel.BabelSendCallback() {
                @Override
                public void onComplete(boolean succeeded) {
                    if (succeeded) {
                        CrashStore.clearCrashes();
                    }
                }
            });
        }
    }


    /**
     * Queues one task that runs the three sweeps in a fixed order, after any stats uploads already
     * pending.
     */
    public void uploadAll() {
        if (executor == null || executor.isShutdown()) {
            return;
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // Crashes go first and block on each request; the ANR and caught-exception sends
                // go through Babel, which reports completion by callback.
                uploadCrashes();
                uploadAnrs();
                uploadCatchExceptions();
            }
        });
    }
}
