/*
 * Tests the log reporter built by Config.LogReporterBuilder against a stub HTTP server on port 80.
 * Events are first stored in LogCacheStore, grouped by type, and uploaded to /fe_perf once an
 * upload is due. Cached rows are deleted only when the upload succeeds. A daily health report,
 * recognised by report_result in its first log, is posted along with the first upload. Other cases
 * check that a failed upload keeps rows, that caught crashes become catchexception rows, and that
 * remote switches served by an HTTPS stub fill Config.configCache and flush an older backlog.
 */
package com.meituan.android.common.kitefly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import stub.HttpStubServer;

@RunWith(RobolectricTestRunner.class)
public class KiteflyTest {

    private HttpStubServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new HttpStubServer(80);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Each test passes its own log type, so rows from different tests stay apart in the cache.
     */
    static AppEnv env(final String type) {
        return new AppEnv() {
            @Override
            public String getAppKey() {
                return "key-1";
            }

            @Override
            public String getSessionId() {
                return "device-1";
            }

            @Override
            public String getLogType() {
                return type;
            }
        };
    }

    /**
     * The page extra is expected to appear among the uploaded log's tags.
     */
    static LogEvent event(String type, String content) {
        return new LogEvent.LogEntryBuilder().setType(type).setContent(content)
                .setExtras(Collections.singletonMap("page", "home")).build();
    }

    /**
     * loadLogsByType returns lists grouped by key, so the rows are summed over all groups.
     */
    private int cached(String type) {
        int rows = 0;
        for (List<CachedLog> logs : new LogCacheStore(context).loadLogsByType(type).values()) {
            rows += logs.size();
        }
        return rows;
    }

    /**
     * Polls every 20 ms for up to 10 seconds and returns quietly on timeout, so callers assert the
     * condition again afterwards.
     */
    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /** The uploads of log batches (not the health report) the server received. */
    private JSONArray batches() throws Exception {
        JSONArray all = new JSONArray();
        for (HttpStubServer.Received r : server.at("/fe_perf")) {
            // Every post body is a JSON array whose first element is the batch with env and logs.
            JSONObject body = new JSONArray(r.text()).getJSONObject(0);
            // Health reports carry report_result in their first log, so they are left out here.
            if (!body.getJSONArray("logs").getJSONObject(0).has("report_result")) {
                all.put(body);
            }
        }
        return all;
    }

    @Test
    public void dueLogsAreUploadedInBatchesAndDeletedOnSuccessWithTheDailyHealthReport() throws Exception {
        server.put("/fe_perf", "{\"status\":200}");
        Config reporter = new Config.LogReporterBuilder(context).setEnvTracker(env("upload")).build();
        // Ten rows are not yet due: they stay cached.
        for (int i = 0; i < 10; i++) {
            reporter.reportAsync(event("upload", "line " + i));
        }
        // Waits for the async writes; ten rows under the default gate are not yet due, so nothing
        // is posted.
        waitFor(() -> cached("upload") == 10);
        assertEquals(10, cached("upload"));
        assertEquals(0, batches().length());

        // The eleventh makes the upload due: 10 + 1 in two gzip posts, then the cache is empty.
        reporter.reportAsync(event("upload", "line 10"));
        waitFor(() -> cached("upload") == 0);
        assertEquals(0, cached("upload"));
        JSONArray batches = batches();
        // The test expects the 11 rows to go out in two posts, with 11 logs across them in total.
        assertEquals(2, batches.length());
        int logs = 0;
        for (int i = 0; i < batches.length(); i++) {
            JSONObject batch = batches.getJSONObject(i);
            assertEquals("key-1", batch.getJSONObject("env").getString("token"));
            assertEquals("device-1", batch.getJSONObject("env").getString("deviceId"));
            JSONObject first = batch.getJSONArray("logs").getJSONObject(0);
            assertEquals("upload", first.getString("type"));
            // An event's content is uploaded as tags.log, and its extras are merged into the same
            // tags.
            assertTrue(first.getJSONObject("tags").getString("log").startsWith("line "));
            assertEquals("home", first.getJSONObject("tags").getString("page"));
            logs += batch.getJSONArray("logs").length();
        }
        assertEquals(11, logs);

        // The daily health report went once, after the first upload.
        waitFor(() -> server.at("/fe_perf").size() == 3);
        int health = 0;
        for (HttpStubServer.Received r : server.at("/fe_perf")) {
            if (r.text().contains("report_result")) {
                health++;
                // report_result 1 is what the test expects after the successful first upload.
                assertEquals(1, new JSONArray(r.text()).getJSONObject(0).getJSONArray("logs").getJSONObject(0).getInt("report_result"));
            }
        }
        assertEquals(1, health);
    }

    @Test
    public void failedUploadKeepsTheLogsCached() throws Exception {
        server.put("/fe_perf", 500, "text/plain", new byte[0]);
        // This gate makes the upload due as soon as one row is cached, so the failing post happens
        // at once.
        Config reporter = new Config.LogReporterBuilder(context).setEnvTracker(env("failing"))
                .setConfig(new FeatureGate() {
                    @Override
                    public boolean isEnabled(String type, int count) {
                        return count >= 1;
                    }
                }).build();
        // A one-element array lets the anonymous callback hand its result back to the test thread.
        final boolean[] stored = new boolean[1];
        reporter.report(event("failing", "kept"), new Config.ReportCallback() {
            @Override
            public void onResult(boolean result) {
                stored[0] = result;
            }
        });
        waitFor(() -> !server.at("/fe_perf").isEmpty());
        // Gives the reporter time to handle the 500 after the post, so a wrongful delete would
        // show up before the cache is counted.
        Thread.sleep(500);
        // The callback reports true for storing the event, even though the upload failed.
        assertTrue(stored[0]);
        assertEquals(1, cached("failing"));
    }

    @Test
    public void caughtExceptionsAreReportedAsCatchExceptionEvents() throws Exception {
        // Reports a caught exception directly, with no uncaught handler involved.
        CrashReporter.getInstance(context, env("any")).reportCrash(new IllegalStateException("boom"));
        waitFor(() -> cached("catchexception") > 0);
        Map<String, List<CachedLog>> rows = new LogCacheStore(context).loadLogsByType("catchexception");
        JSONObject tags = new JSONObject(rows.values().iterator().next().get(0).tags);
        assertTrue(tags.getString("log").contains("IllegalStateException: boom"));
        // The test expects the fixed value babel crash as the activity name on these rows.
        assertEquals("babel crash", tags.getString("c_activity_name"));
    }

    @Test
    public void hornSwitchesFillTheConfigCacheAndFlushTheBacklog() throws Exception {
        server.put("/fe_perf", "{\"status\":200}");
        // A backlog from an earlier run, not yet due by count or age.
        Config offline = new Config.LogReporterBuilder(context).setEnvTracker(env("remote")).build();
        offline.reportAsync(event("remote", "backlog"));
        waitFor(() -> cached("remote") == 1);

        // Switches for the remote type with level 2, served as the customer section; the horn
        // section carries the doc and root ids.
        String switches = "{\"customer\":{\"remote\":{\"level\":2,\"net\":1,\"cacheOnFail\":true,"
                + "\"samplerate\":true,\"realtime\":false}},\"horn\":{\"docId\":\"d2\",\"rootId\":\"r2\"}}";
        // try-with-resources closes the HTTPS stub before the assertions, so they see only what
        // was already fetched.
        try (HttpStubServer horn = HttpStubServer.https(443)) {
            horn.put("/horn/config", 200, "application/json", switches.getBytes(StandardCharsets.UTF_8));
            new Config.LogReporterBuilder(context).setEnvTracker(env("remote")).setRemoteConfig(true)
                    .setConfig(new FeatureGate() {
                        @Override
                        public boolean isEnabled(String type, int count) {
                            return count >= 1;
                        }
                    }).build();
            // Waits both for the remote switches to reach the static config cache and for the
            // backlog to be flushed by the gate-enabled reporter.
            waitFor(() -> Config.configCache.containsKey("remote") && cached("remote") == 0);
        }
        assertEquals(2, Config.configCache.get("remote").level);
        assertEquals(0, cached("remote"));
        // The first batch holds the backlog row stored earlier, so the older rows went out once
        // the switches arrived.
        assertEquals("backlog", batches().getJSONObject(0).getJSONArray("logs").getJSONObject(0)
                .getJSONObject("tags").getString("log"));
    }
}
