package com.dianping.nvnetwork.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dianping.monitor.MonitorReporter;
import com.dianping.nvnetwork.NVNetworkMonitor;
import com.dianping.nvnetwork.Request;
import com.dianping.nvnetwork.Response;
import com.dianping.nvnetwork.tunnel.Encrypt.SocketSecureManager;
import com.dianping.push.PushCommand;
import com.dianping.push.PushManager;
import com.sankuai.erp.dual.screen.Idle;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stub.TunnelStubServer;

/** The key is the process's, so the server is shared and the key's story runs first. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SecureTunnelTest {

    private static TunnelStubServer server;
    private TunnelExecutor tunnel;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NVNetworkMonitor.init(app, (MonitorReporter) java.lang.reflect.Proxy.newProxyInstance(
                MonitorReporter.class.getClassLoader(), new Class<?>[]{MonitorReporter.class}, (proxy, method, args) -> null));
        if (server == null) {
            server = new TunnelStubServer(true);
            server.put("https://nv.example/api", "secret".getBytes(StandardCharsets.UTF_8));
        }
        tunnel = new TunnelExecutor(Collections.singletonList(server.address()));
    }

    @After
    public void tearDown() {
        tunnel.closeTunnel(false);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.close();
    }

    private Response get() {
        return tunnel.execute(new Request.Builder().setUrl("https://nv.example/api").setMethod("GET").build())
                .toBlocking().first();
    }

    @Test
    public void a_httpsWaitsForTheKeyFailsAtTheEncryptTimeoutAndAKeyErrorRenewsTheKey() throws Exception {
        assertFalse(SocketSecureManager.newInstance().isEncrypted());
        server.keyDelay = 2000;
        assertEquals(-157, get().getStatusCode());
        assertTrue(server.requests.isEmpty());

        Idle.until(SocketSecureManager.newInstance()::isEncrypted);
        server.keyDelay = 0;
        Response response = get();
        assertEquals(200, response.getStatusCode());
        assertEquals("secret", new String(response.getBody(), StandardCharsets.UTF_8));
        assertEquals("secure GET https://nv.example/api ", server.requests.get(0));

        server.expireKeys();
        assertEquals(-140, get().getStatusCode());
        Idle.until(SocketSecureManager.newInstance()::isEncrypted);
        assertEquals(200, get().getStatusCode());
        assertEquals(2, server.requests.size());
    }

    @Test
    public void b_pushGoesBothWays() throws Exception {
        List<String> received = new CopyOnWriteArrayList<>();
        PushManager.init();
        PushManager.register("order|menu", new PushCommand.PushCallback() {
            @Override
            public void onData(String command, byte[] data) {
                received.add(command + " " + new String(data, StandardCharsets.UTF_8));
            }

            @Override
            public void onMessage(String channel, int type, String message) {
            }
        });
        tunnel.prepareTunnel();
        Idle.until(() -> server.pushedUp.size() == 2);
        assertEquals("\u0000\u0005order", new String(server.pushedUp.get(0), StandardCharsets.UTF_8));

        server.push("menu", "new dish".getBytes(StandardCharsets.UTF_8));
        Idle.until(() -> !received.isEmpty());
        assertEquals("[menu new dish]", received.toString());
    }
}
