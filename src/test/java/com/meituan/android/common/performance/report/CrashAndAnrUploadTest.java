/*
 * Starts PerformanceAgent with a stub HTTP server on port 80 and an HTTPS stub on 443, but
 * registers no response for /api/config. Before the round, an ANR record is saved in AnrStorage
 * and a caught crash in CrashStore. After the config request, the test waits for EventReporter to
 * be uninitialized and then throws on a new thread. That crash must be recorded in CrashStorage.
 * The round must send it to /data/collect.json and post the ANR and caught exception in two
 * /fe_perf bodies, and all three stores must then be empty.
 */
package com.meituan.android.common.performance.report;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.meituan.android.common.performance.PerformanceAgent;
import com.meituan.android.common.performance.PerformanceAgentTest;
import com.meituan.android.common.performance.crash.CrashEntity;
import com.meituan.android.common.performance.custom.EventReporter;
import com.meituan.android.common.performance.entity.anr.AnrRecord;
import com.sankuai.erp.dual.screen.Idle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLDecoder;

import stub.HttpStubServer;

@RunWith(RobolectricTestRunner.class)
public class CrashAndAnrUploadTest {

    /**
     * Answers /fe_perf, /perf and /api/config requests on port 80.
     */
    private final HttpStubServer server;
    /**
     * The HTTPS stub receives crash uploads on /data/collect.json.
     */
    private final HttpStubServer mreport;

    public CrashAndAnrUploadTest() throws Exception {
        server = new HttpStubServer(80);
        mreport = HttpStubServer.https(443);
    }

    @After
    public void tearDown() {
        server.close();
        mreport.close();
    }

    @Test
    public void withoutAConfigOnlyCrashCaptureStaysAndTheMinuteRoundUploadsCrashesAnrsAndCaughtExceptions() throws Exception {
        server.put("/fe_perf", "{\"status\":200}");
        server.put("/perf", "{\"android\":{\"samplerate\":{\"robust\":{\"sample_rate\":1}}}}");
        mreport.put("/data/collect.json", "{\"status\":200}");
        Application app = RuntimeEnvironment.getApplication();
        PerformanceAgent.initialize(app, PerformanceAgentTest.environment(app));
        AnrRecord anr = new AnrRecord();
        anr.setActivity("MainActivity");
        anr.setMain("main stack");
        anr.setDesc("Input dispatching timed out");
        anr.setTimestamp(1000L);
        // Saved before any upload runs, so the round finds one ANR waiting.
        AnrStorage.save(anr);
        CrashEntity caught = new CrashEntity();
        caught.setLog("caught stack");
        caught.setGuid("g-1");
        CrashStore.saveCrash(caught);

        // The config was requested but got no registered answer; the test waits for EventReporter
        // to be uninitialized, leaving only crash capture in place.
        Idle.until(() -> !server.at("/api/config").isEmpty() && !EventReporter.getInstance().isInitialized());
        // The exception escapes the thread, so the handler the agent installed must record it in
        // CrashStorage before join returns.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom on the second screen");
        });
        crashing.start();
        crashing.join();
        assertTrue(CrashStorage.loadAll().get(0).getLog().contains("boom on the second screen"));

        Idle.until(() -> !mreport.at("/data/collect.json").isEmpty() && server.at("/fe_perf").size() == 2, 80);
        // The crash body is form-encoded and must be URL-decoded before matching type=stat, the
        // crash text and the app name.
        String crash = URLDecoder.decode(mreport.at("/data/collect.json").get(0).text(), "UTF-8");
        assertTrue(crash, crash.startsWith("type=stat&content=") && crash.contains("boom on the second screen")
                && crash.contains("\"appnm\":\"dual-screen\""));
        // Joining both posts keeps the check from depending on which post carries the ANR and
        // which the caught exception.
        String babel = server.at("/fe_perf").get(0).text() + server.at("/fe_perf").get(1).text();
        assertTrue(babel, babel.contains("\"type\":\"anr\"") && babel.contains("Input dispatching timed out")
                && babel.contains("\"type\":\"catchexception\"") && babel.contains("caught stack")
                && babel.contains("\"token\":\"perf-token\""));
        // Each store is emptied once its uploads succeed; the test waits for all three.
        Idle.until(() -> CrashStorage.loadAll().isEmpty() && AnrStorage.loadAll().isEmpty()
                && CrashStore.loadCrashes().isEmpty());
        assertTrue(CrashStore.loadCrashes().isEmpty());
    }
}
