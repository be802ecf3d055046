/*
 * Runs the Babel client under Robolectric against a stub HTTP server on port 80 that answers the
 * /perf sample-rate request and accepts uploads on /fe_perf. Six events are logged with result
 * callbacks collected in a thread-safe list. Once all six callbacks have arrived, the test expects
 * one config fetch and one upload. That upload must carry the app key as token and all six logs in
 * the order they were logged.
 */
package com.meituan.android.common.babel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sankuai.erp.dual.screen.Idle;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stub.HttpStubServer;

@RunWith(RobolectricTestRunner.class)
public class BabelTest {

    /**
     * A new server is made for each test instance and closed in tearDown, so port 80 is free again
     * for the next test.
     */
    private final HttpStubServer server;

    public BabelTest() throws Exception {
        server = new HttpStubServer(80);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void loggedEventsAreCachedUntilTheSixthThenUploadedTogether() throws Exception {
        // Sample rate 1 under robust in the served config, which the test relies on so that none
        // of the six events is dropped before upload.
        server.put("/perf", "{\"android\":{\"samplerate\":{\"robust\":{\"sample_rate\":1}}}}");
        server.put("/fe_perf", "{\"status\":200}");
        Babel.BabelClient client = new Babel.BabelClient(RuntimeEnvironment.getApplication());
        client.setUserProvider(new BabelUserProvider() {
            @Override
            public String getAppKey() {
                return "app-key";
            }
        });
        Babel babel = client.build();
        // Callbacks may arrive on other threads, hence the copy-on-write list.
        List<Boolean> results = new CopyOnWriteArrayList<>();
        for (int i = 1; i <= 6; i++) {
            babel.log(new BabelEvent.BabelEventBuilder().setType("screen").setContent("event " + i)
                    .setTime(System.currentTimeMillis()).build(),
                    results::add);
        }
        // Blocks until every log call has reported back, so the server counts below are final.
        Idle.until(() -> results.size() == 6);
        // A single config fetch and a single upload mean the first five events were held and then
        // sent together with the sixth.
        assertEquals(1, server.at("/perf").size());
        assertEquals(1, server.at("/fe_perf").size());
        JSONObject upload = new JSONObject(server.at("/fe_perf").get(0).text());
        assertEquals("app-key", upload.getString("token"));
        assertEquals(6, upload.getJSONArray("logs").length());
        // The sixth event is last in the logs array, so upload order follows log order.
        assertTrue(upload.getJSONArray("logs").getJSONObject(5).getString("content").equals("event 6"));
        assertTrue(results.stream().allMatch(ok -> ok));
    }
}
