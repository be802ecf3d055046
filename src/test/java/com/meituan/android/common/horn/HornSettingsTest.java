/*
 * Drives HornSettings.register under Robolectric against a stub HTTPS server on port 443. An env
 * answers with fixed keys, and its listener and callback push their outcomes into one queue that
 * the test reads in order. The first fetch returns JSON with an ETag. The listener gets the
 * customer section, done follows, and a monitor report with four logs is posted. Later registers
 * check that the ETag is sent back, then that a body that is not JSON, a 500 and a closed server
 * all fall back to the cached config. The last two mark it failed and call onError.
 */
package com.meituan.android.common.horn;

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
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stub.HttpStubServer;

@RunWith(RobolectricTestRunner.class)
public class HornSettingsTest {

    /**
     * The customer section is what the listener receives; the horn section supplies the docId and
     * rootId that tag the report, and the test expects every register to fetch again.
     */
    private static final String CONFIG = "{\"customer\":{\"crash\":{\"level\":2}},"
            + "\"horn\":{\"docId\":\"d1\",\"rootId\":\"r1\",\"cacheDuration\":0}}";

    private HttpStubServer server;
    /**
     * Filled from listener and callback threads and read by next(), so assertions also check the
     * order: listener first, then done or error.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        server = HttpStubServer.https(443);
        server.put("/horn/report", "{\"status\":200}");
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void register(String type) {
        Context context = RuntimeEnvironment.getApplication();
        Map<String, Object> logTags = new HashMap<>();
        logTags.put("kitefly_type", type);
        // Each register call passes a new env and new callbacks, yet all of them write to the same
        // queue.
        HornSettings.register(context, new HornEnv() {
            @Override
            public boolean isEnabled() {
                return true;
            }

            @Override
            public String getAppKey() {
                return "token-1";
            }

            @Override
            public String getConfigType() {
                return "kitefly";
            }

            @Override
            public String getSessionId() {
                return "device-1";
            }

            @Override
            public HornCallback getCallback() {
                return new HornCallback() {
                    @Override
                    public void done() {
                        events.add("done");
                    }

                    @Override
                    public void onError(Throwable e) {
                        events.add("error");
                    }
                };
            }

            @Override
            public ConfigListener getConfigListener() {
                return new ConfigListener() {
                    @Override
                    public void onConfigChanged(boolean success, String data) {
                        events.add(success + ":" + data);
                    }
                };
            }
        }, logTags);
    }

    private String next() throws InterruptedException {
        // Returns null after 10 seconds, so a missing event fails the equality check instead of
        // hanging the test.
        return events.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void fetchesCachesAndReportsThenServesTheCacheOn304AndOnFailure() throws Exception {
        // Serves the config with ETag "v1", which the second fetch is expected to echo.
        server.put("/horn/config", 200, "application/json", CONFIG.getBytes(StandardCharsets.UTF_8), "ETag", "\"v1\"");
        register("crash");
        assertEquals("true:{\"crash\":{\"level\":2}}", next());
        assertEquals("done", next());
        // The config request carries the env's config type as its from parameter.
        assertTrue(server.at("/horn/config").get(0).uri.contains("from=kitefly"));

        // The monitor report after the fetch arrives whole.
        long end = System.currentTimeMillis() + 5000;
        // The report is posted in the background after done, so the test polls for up to 5 seconds
        // before reading it.
        while (server.at("/horn/report").isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // The report body is a JSON array whose first element holds env and logs.
        JSONObject report = new JSONArray(server.at("/horn/report").get(0).text()).getJSONObject(0);
        assertEquals("token-1", report.getJSONObject("env").getString("token"));
        JSONArray logs = report.getJSONArray("logs");
        // Four logs: the first is tagged with the docId d1 from the horn section, and the fourth
        // is keyed config_apply.
        assertEquals(4, logs.length());
        assertEquals("d1", logs.getJSONObject(0).getJSONObject("tags").getString("docId"));
        assertEquals("config_apply", logs.getJSONObject(3).getJSONObject("tags").getString("key"));

        // The second fetch sends the ETag; the 304 serves the cached copy.
        register("crash");
        assertEquals("true:{\"crash\":{\"level\":2}}", next());
        assertEquals("done", next());
        // The stub stores header names in lower case, hence if-none-match.
        assertEquals("\"v1\"", server.at("/horn/config").get(1).headers.get("if-none-match"));

        // A 200 whose body is no JSON: the cached config is applied and kept.
        server.put("/horn/config", 200, "application/json", "not json".getBytes(StandardCharsets.UTF_8), "ETag", "\"v2\"");
        register("crash");
        // The unparsable body is not applied; the listener still gets the cached copy with success
        // true, and done follows.
        assertEquals("true:{\"crash\":{\"level\":2}}", next());
        assertEquals("done", next());

        // A server error: the listener gets the cached config marked as failed, and onError.
        server.put("/horn/config", 500, "text/plain", new byte[0]);
        register("crash");
        // With a 500 the cached config is still delivered, but with success false, and onError
        // comes instead of done.
        assertEquals("false:{\"crash\":{\"level\":2}}", next());
        assertEquals("error", next());

        // No answer at all: the cached config, marked as failed, and onError.
        server.close();
        register("crash");
        assertEquals("false:{\"crash\":{\"level\":2}}", next());
        assertEquals("error", next());
    }
}
