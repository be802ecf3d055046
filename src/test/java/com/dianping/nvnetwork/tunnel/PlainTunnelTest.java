/*
 * Runs TunnelExecutor against a plain TunnelStubServer, with nt.useNewVersion off in the stored
 * network config. One test sends a form POST through TunnelRequestFactory and expects the tunnel's
 * answer and the recorded request. The other submits eight requests the server never answers,
 * expects each to end with -151, and then expects a POST for a .png URL to return -146.
 */
package com.dianping.nvnetwork.tunnel;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.dianping.monitor.MonitorReporter;
import com.dianping.nvnetwork.NVNetworkMonitor;
import com.dianping.nvnetwork.Request;
import com.dianping.nvnetwork.Response;
import com.dianping.nvnetwork.executor.http.HttpExecutor;
import com.dianping.nvnetwork.failover.TunnelRequestFactory;
import com.dianping.nvnetwork.fallback.impl.FallbackExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.observers.TestSubscriber;

import stub.TunnelStubServer;
import stub.UdpStubServer;

@RunWith(RobolectricTestRunner.class)
public class PlainTunnelTest {

    private TunnelStubServer server;
    private TunnelExecutor tunnel;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("nvnetwork", Context.MODE_PRIVATE).edit().putString("networkconfig",
                "{\"nt.useNewVersion\":false}").commit();
        NVNetworkMonitor.init(app, (MonitorReporter) java.lang.reflect.Proxy.newProxyInstance(
                MonitorReporter.class.getClassLoader(), new Class<?>[]{MonitorReporter.class}, (proxy, method, args) -> null));
        // false selects the plain server mode. The secure tests build it with true.
        server = new TunnelStubServer(false);
        server.put("http://nv.example/api", "over the tunnel".getBytes(StandardCharsets.UTF_8));
        // A single-address list pins the tunnel to this server.
        tunnel = new TunnelExecutor(Collections.singletonList(server.address()));
    }

    @After
    public void tearDown() throws Exception {
        tunnel.closeTunnel(false);
        server.close();
    }

    /**
     * Builds a POST whose body is a one-entry form map, which the server records as a=1.
     */
    private static Request post(String url) {
        java.util.HashMap<String, String> form = new java.util.HashMap<>();
        form.put("a", "1");
        return new Request.Builder().setUrl(url).setMethod("POST").setBody(form).build();
    }

    @Test
    public void theFactoryAnswersOverThePlainTunnel() throws Exception {
        try (UdpStubServer udp = new UdpStubServer()) {
            // The fallback points at an idle UDP server, and the assertions accept only the
            // tunnel's body.
            FallbackExecutor fallback = new FallbackExecutor(Collections.singletonList(udp.address()));
            Response response = new TunnelRequestFactory(new HttpExecutor(), tunnel, fallback)
                    .execute(post("http://nv.example/api")).toBlocking().first();
            assertEquals(200, response.getStatusCode());
            assertEquals("over the tunnel", new String(response.getBody(), StandardCharsets.UTF_8));
            // The server records the mode, method, URL and form body of each request.
            assertEquals("plain POST http://nv.example/api a=1", server.requests.get(0));
            fallback.close();
        }
    }

    @Test
    public void anUnansweredRequestTimesOutAndABlockedOneIsRefused() {
        // silent makes the server take requests without replying.
        server.silent = true;
        List<TestSubscriber<Response>> subscribers = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            TunnelRequest request = new TunnelRequest();
            request.method = "GET";
            request.url = "http://nv.example/api";
            TestSubscriber<Response> subscriber = new TestSubscriber<>();
            subscribers.add(subscriber);
            // submit takes a timeout of 400 and delivers the result to the subscriber instead of
            // returning an Observable.
            tunnel.submit(request, 400, subscriber);
        }
        for (TestSubscriber<Response> subscriber : subscribers) {
            // Each subscriber receives a response with status -151 rather than an error event.
            subscriber.awaitTerminalEvent(10, TimeUnit.SECONDS);
            assertEquals(-151, subscriber.getOnNextEvents().get(0).getStatusCode());
        }
        assertEquals(-146, tunnel.execute(post("http://nv.example/logo.png")).toBlocking().first().getStatusCode());
    }
}
