/*
 * Exercises FailoverSubscriber, which sends one request over real HTTP to a server on port 80 and
 * over injected tunnel and fallback executors, then emits a single Response. Each test chooses
 * executors that answer after a delay, fail at once or never emit. Setup stores a network config
 * in shared preferences before NVNetworkMonitor.init runs. The config sets a 3000 ms timeout, 300
 * ms HTTP and UDP hold times, failover upload on and api in the upload URL list. It also wires a
 * reflective MonitorReporter that records each report as a string.
 */
package com.dianping.nvnetwork.failover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.dianping.monitor.MonitorReporter;
import com.dianping.nvnetwork.NVNetworkMonitor;
import com.dianping.nvnetwork.Request;
import com.dianping.nvnetwork.Response;
import com.dianping.nvnetwork.executor.RequestExecutor;
import com.dianping.nvnetwork.executor.http.HttpExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import stub.HttpStubServer;

@RunWith(RobolectricTestRunner.class)
public class FailoverTest {

    private static final String URL = "http://nv.example/api";
    private HttpStubServer server;
    /**
     * A copy-on-write list, because reports can arrive from other threads after the response is
     * emitted.
     */
    private final List<String> reports = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("nvnetwork", Context.MODE_PRIVATE).edit().putString("networkconfig",
                "{\"timeout.cip.other\":3000,\"timeout.cip.httphold.other\":300,\"timeout.cip.udphold.other\":300,"
                        + "\"nt.isFailoverDataUpload\":true,\"uploadFailoverUrls\":[\"api\"]}").commit();
        NVNetworkMonitor.init(app, (MonitorReporter) java.lang.reflect.Proxy.newProxyInstance(
                MonitorReporter.class.getClassLoader(), new Class<?>[]{MonitorReporter.class}, (proxy, method, args) -> {
                    // getFileName is answered with the text after the last slash, for example api
                    // for the test URL.
                    if (method.getName().equals("getFileName")) {
                        String url = (String) args[0];
                        return url.substring(url.lastIndexOf('/') + 1);
                    }
                    reports.add(args[1] + " channel " + args[3] + " code " + args[4]);
                    return null;
                }));
        server = new HttpStubServer(80);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Emits one response with the given status after delayMs. Success means status 200, and the
     * body names the status, for example "channel 200".
     */
    private static RequestExecutor answers(final int status, final long delayMs) {
        return request -> Observable.just(new Response.Builder().setStatusCode(status).setSuccess(status == 200)
                .setBody(("channel " + status).getBytes(StandardCharsets.UTF_8)).build()).delay(delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * FAILS errors at once. HANGS neither emits nor completes, so only a timeout or another
     * channel can end the request.
     */
    private static final RequestExecutor FAILS = request -> Observable.error(new java.io.IOException("broken"));
    private static final RequestExecutor HANGS = request -> Observable.never();

    /**
     * Builds a request to URL with the given method and blocks for the first response the
     * subscriber emits. HttpExecutor is the real plain-HTTP channel.
     */
    private static Response send(String method, RequestExecutor tunnel, RequestExecutor fallback) {
        Request request = new Request.Builder().setUrl(URL).setMethod(method).build();
        return Observable.create(new FailoverSubscriber(request, new HttpExecutor(), tunnel, fallback))
                .toBlocking().first();
    }

    @Test
    public void httpAnswersWhenTheTunnelFails() throws Exception {
        server.put("/api", "text/plain", "from http".getBytes(StandardCharsets.UTF_8));
        Response response = send("GET", FAILS, HANGS);
        assertEquals(200, response.getStatusCode());
        assertEquals("from http", new String(response.getBody(), StandardCharsets.UTF_8));
        // The attempts are reported right after the answer goes out.
        for (int i = 0; i < 100 && reports.size() < 2; i++) {
            Thread.sleep(20);
        }
        // Two attempts must be reported: channel 0 with code 200 and channel 1 with code -170.
        assertTrue(reports.toString(), reports.contains("failover://api channel 0 code 200"));
        assertTrue(reports.toString(), reports.contains("failover://api channel 1 code -170"));
    }

    @Test
    public void theFirstSuccessWins() {
        server.put("/api", "text/plain", "from http".getBytes(StandardCharsets.UTF_8));
        // A tunnel answering in 50 ms finishes inside the 300 ms HTTP hold, so the HTTP server
        // receives no request at all.
        Response response = send("GET", answers(200, 50), HANGS);
        assertEquals("channel 200", new String(response.getBody(), StandardCharsets.UTF_8));
        assertTrue(server.at("/api").isEmpty());

        // The tunnel is slower than the http hold time: http is asked and answers first.
        response = send("GET", answers(200, 6000), HANGS);
        assertEquals("from http", new String(response.getBody(), StandardCharsets.UTF_8));
        // The hold time is the configured 300 ms, not a fixed fallback of seconds.
        response = send("GET", answers(200, 1500), HANGS);
        assertEquals("from http", new String(response.getBody(), StandardCharsets.UTF_8));
    }

    @Test
    public void allChannelsFailingGiveTheLastErrorAndHangingOnesTheTimeout() {
        server.put("/api", 500, "text/plain", new byte[0]);
        // When every channel errors, the result is an error status, here the HTTP server's 500.
        assertEquals(500, send("GET", FAILS, FAILS).getStatusCode());
        // HTTP still fails with 500, but with the other two channels silent the result is -172
        // once the timeout passes.
        assertEquals(-172, send("GET", HANGS, HANGS).getStatusCode());
    }

    @Test
    public void postGoesOverTheTunnelThenHttpOnlyOnRetryableCodes() {
        server.put("/api", "text/plain", "from http".getBytes(StandardCharsets.UTF_8));
        // A POST starts on the tunnel. A -150 reply counts as retryable, so HTTP is asked and
        // answers, and the response source is 3.
        Response response = send("POST", answers(-150, 0), HANGS);
        assertEquals(3, response.source);
        assertEquals("from http", new String(response.getBody(), StandardCharsets.UTF_8));

        // -100 is not retried: it is returned as is, and the HTTP server still holds only the one
        // request from the previous send.
        response = send("POST", answers(-100, 0), HANGS);
        assertEquals(-100, response.getStatusCode());
        assertEquals(1, server.at("/api").size());
    }
}
