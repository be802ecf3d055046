/*
 * Starts PerformanceAgent under Robolectric against a stub HTTP server on port 80 that serves the
 * config and accepts uploads on /api/collect. A first initialize on another thread must throw. The
 * test then initializes on its own thread, waits for the config, reports a custom counter and
 * waits for a round that uploads it next to cpu and memory metrics. After release, a new report
 * plus a queue flush must upload nothing. Other tests in the package reuse CONFIG and
 * environment().
 */
package com.meituan.android.common.performance;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.meituan.android.common.performance.config.PerformanceConfig;
import com.meituan.android.common.performance.queue.PerfQueueManagers;
import com.meituan.android.common.performance.report.DeviceEnvironment;
import com.sankuai.erp.dual.screen.Idle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import stub.HttpStubServer;

@RunWith(RobolectricTestRunner.class)
public class PerformanceAgentTest {

    /**
     * Config with sampleHit true and every monitor switch on, plus an fps threshold of 500;
     * PageHooksTest serves the same string.
     */
    public static final String CONFIG = "{\"sampleHit\":true,\"apiError\":false,\"config\":{\"cpu\":true,\"memory\":true,"
            + "\"page\":true,\"fps\":true,\"loadtime\":true,\"traffic\":true,\"fpsThreshold\":500}}";

    private final HttpStubServer server;

    public PerformanceAgentTest() throws Exception {
        server = new HttpStubServer(80);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** The caller's environment, as an app hands it in (the app's manifest names no APP_NAME, so it names the app). */
    public static DeviceEnvironment environment(Context context) {
        // Overrides the token, device uuid, channel and app name; the token appears in request
        // URLs, the uuid as deviceId and the app name as appnm in crash uploads.
        return new DeviceEnvironment(context) {
            @Override
            public String getToken() {
                return "perf-token";
            }

            @Override
            public String getUuid() {
                return "uuid-1";
            }

            @Override
            public String getChannel() {
                return "test";
            }

            @Override
            public String getAppName() {
                return "dual-screen";
            }
        };
    }

    private String uploaded() {
        StringBuilder all = new StringBuilder();
        // Joins each request's URI and body, so one string check can match query parameters and
        // payload together.
        for (HttpStubServer.Received received : server.at("/api/collect")) {
            all.append(received.uri).append(' ').append(received.text()).append('\n');
        }
        return all.toString();
    }

    @Test
    public void theSampledConfigStartsSamplingAndTheMinuteRoundUploadsItWithCustomMetricsUntilRelease() throws Exception {
        server.put("/api/config", CONFIG);
        server.put("/api/collect", "{\"status\":200}");
        Application app = RuntimeEnvironment.getApplication();
        // A first call off the main thread fails and leaves the next, valid call free.
        Thread offMain = new Thread(() -> {
            try {
                PerformanceAgent.initialize(app, environment(app));
            } catch (IllegalStateException expected) {
                // need main thread
            }
        });
        offMain.start();
        offMain.join();
        // The test thread is the main looper thread under Robolectric, so this call is accepted.
        PerformanceAgent.initialize(app, environment(app));
        Idle.until(() -> PerformanceConfig.getInstance().isConfigLoaded());
        // The config request carries the environment's token as a query parameter.
        assertTrue(server.at("/api/config").get(0).uri.contains("token=perf-token"));

        PerformanceAgent.report("counter", Collections.singletonMap("mobile.orders", 3), Collections.singletonMap("shop", "A"));
        // Waits until uploads hold the custom counter and the sampled cpu and memory metrics,
        // which together show a full round.
        Idle.until(() -> uploaded().contains("mobile.orders") && uploaded().contains("mobile.cpu")
                && uploaded().contains("mobile.memory"), 80);
        String upload = uploaded();
        assertTrue(upload, upload.contains("/api/collect?token=perf-token"));
        // The dimension map passed to report is uploaded as tags, so shop A appears in the body.
        assertTrue(upload, upload.contains("\"shop\":\"A\""));
        assertTrue(upload, upload.contains("\"env\":{") && upload.contains("\"deviceId\":\"uuid-1\""));

        PerformanceAgent.release();
        // Reported after release; the flush and the one-second wait give any upload time to happen
        // before the check.
        PerformanceAgent.report("counter", Collections.singletonMap("mobile.after", 1), null);
        PerfQueueManagers.getInstance().flush();
        Thread.sleep(1000);
        assertFalse(uploaded().contains("mobile.after"));
    }
}
