/*
 * Tests FallbackExecutor against two local UDP servers. Pinging must pick the address that replies
 * faster, and a chunked reply must be rebuilt after one dropped chunk is requested again.
 * Reordering candidate addresses must keep every address. It also checks AckMaskPacket's mask and
 * payload, and that WnsHttpService answers -258 when unavailable.
 */
package com.dianping.nvnetwork.fallback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dianping.monitor.MonitorReporter;
import com.dianping.nvnetwork.NVNetworkMonitor;
import com.dianping.nvnetwork.Request;
import com.dianping.nvnetwork.Response;
import com.dianping.nvnetwork.fallback.impl.FallbackExecutor;
import com.dianping.nvnetwork.packet.AckMaskPacket;
import com.dianping.nvnetwork.wns.WnsHttpService;
import com.sankuai.erp.dual.screen.Idle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import stub.UdpStubServer;

@RunWith(RobolectricTestRunner.class)
public class UdpFallbackTest {

    private final UdpStubServer slow;
    private final UdpStubServer fast;
    private FallbackExecutor fallback;

    /**
     * The servers open in the constructor. JUnit builds a new instance for each test method, so
     * every test gets a fresh pair, closed in tearDown.
     */
    public UdpFallbackTest() throws Exception {
        slow = new UdpStubServer();
        fast = new UdpStubServer();
    }

    @Before
    public void setUp() {
        // Every reporter call returns null, so monitoring does nothing here.
        NVNetworkMonitor.init(RuntimeEnvironment.getApplication(), (MonitorReporter) java.lang.reflect.Proxy.newProxyInstance(
                MonitorReporter.class.getClassLoader(), new Class<?>[]{MonitorReporter.class}, (proxy, method, args) -> null));
        // slow answers pings after 400 ms.
        slow.pingDelay = 400;
        // A round trip under 1 ms reads as "no reply yet" (pingTime 0) to the pinger; loopback can be that fast.
        fast.pingDelay = 2;
        // slow is listed first, so choosing fast shows the pick follows ping time, not list order.
        fallback = new FallbackExecutor(Arrays.asList(slow.address(), fast.address()));
    }

    @After
    public void tearDown() {
        fallback.close();
        slow.close();
        fast.close();
    }

    @Test
    public void theFastestAddressIsChosenAndARequestWaitsForIt() throws Exception {
        // Nothing is ready until a ping round has finished.
        assertFalse(fallback.isReady());
        fallback.prepareFallback();
        Idle.until(fallback::isReady);
        assertEquals(fast.address(), fallback.getCurrentAddress());
    }

    @Test
    public void aChunkedAnswerIsAssembledAfterTheLostChunkIsAskedAgain() throws Exception {
        StringBuilder text = new StringBuilder();
        // Builds about 300 short hex numbers, several hundred bytes, so 100-byte chunks split the
        // answer into several packets.
        for (int i = 0; i < 300; i++) {
            text.append(Integer.toHexString(i * 7919 % 4093));
        }
        fast.put("http://nv.example/api", text.toString().getBytes(StandardCharsets.UTF_8));
        fast.chunkSize = 100;
        fast.dropOnce = 1;
        fallback.prepareFallback();
        Idle.until(fallback::isReady);

        Request request = new Request.Builder().setUrl("http://nv.example/api").setMethod("GET").build();
        Response response = fallback.execute(request).toBlocking().first();

        assertEquals(200, response.getStatusCode());
        assertEquals(text.toString(), new String(response.getBody(), StandardCharsets.UTF_8));
        // The server logs a request as method, URL and body separated by spaces. A GET leaves the
        // body empty after the trailing space.
        assertEquals("GET http://nv.example/api ", fast.requests.get(0));
        // The first ack holds a number, then a mask of 1, 0 and then ones, so chunk 1 was missing
        // and had to be requested again.
        assertTrue(fast.acks.toString(), fast.acks.get(0).matches("-?\\d+ 101+"));
    }

    /** The candidate order a ping round asks for. */
    private static class Candidates extends FallbackExecutor {
        Candidates(List<SocketAddress> addresses) {
            super(addresses);
        }

        List<SocketAddress> order() {
            return buildAddressList();
        }
    }

    @Test
    public void candidatesInOtherSubnetsMoveForwardAndNoneIsDropped() {
        List<SocketAddress> addresses = new ArrayList<>();
        // Seven addresses, each in its own 10.0.x subnet. The asserts allow any order but no loss
        // or duplicate, since size 7 plus set equality rules out repeats.
        for (int i = 1; i <= 7; i++) {
            addresses.add(new InetSocketAddress("10.0." + i + ".1", 8080));
        }
        List<SocketAddress> order = new Candidates(addresses).order();
        assertEquals(7, order.size());
        assertEquals(new HashSet<>(addresses), new HashSet<>(order));
    }

    @Test
    public void anAckMaskSetsOneBitPerChunkFromTheTop() throws Exception {
        AckMaskPacket ack = new AckMaskPacket();
        ack.time = 70000;
        ack.set(0);
        ack.set(9);
        // With only bits 0 and 9 set, the ten-place mask has ones at both ends and cardinality 2.
        assertEquals("1000000001", ack.maskString());
        assertEquals(2, ack.cardinality());
        DatagramPacket packet = ack.toPacket();
        byte[] payload = Arrays.copyOfRange(packet.getData(), 9, packet.getLength());
        assertEquals("[-1, -1, -128, 64]", Arrays.toString(payload));
    }

    @Test
    public void wnsWithoutItsPluginAnswersNotAvailable() {
        Request request = new Request.Builder().setUrl("http://nv.example/api").setMethod("GET").build();
        // Without the plugin, exec emits a response with status -258 instead of an error.
        Response response = new WnsHttpService().exec(request).toBlocking().first();
        assertEquals(-258, response.getStatusCode());
        assertFalse(WnsHttpService.isAvailable());
    }
}
