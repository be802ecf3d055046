/*
 * Checks that two records reported to BaseMonitor reach the command-batch endpoint as one upload.
 * The upload must have two newline-separated records with tab-separated fields, and it is sent
 * once 15 seconds of virtual time pass on the main looper.
 */
package com.dianping.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stub.HttpStubServer;

@RunWith(RobolectricTestRunner.class)
public class BaseMonitorTest {

    @Test
    public void reportedRecordsArriveAsOneBatchAfterTheFlushDelay() throws Exception {
        try (HttpStubServer server = new HttpStubServer(80)) {
            server.put("/broker-service/commandbatch", "{}");
            // computeUnionId is overridden so the query string carries a known id, union-1.
            BaseMonitor monitor = new BaseMonitor(RuntimeEnvironment.getApplication(), 80) {
                @Override
                protected String computeUnionId() {
                    return "union-1";
                }
            };
            monitor.report(1000L, "http://api.example/order?id=1", 1, 200, 0, 512, 35, 1, null);
            monitor.report(2000L, "http://api.example/menu", 1, 200, 0, 128, 20, 1, "timeout");
            // Advancing the paused main looper fires the delayed flush. The request may finish
            // asynchronously, so the loop below polls in real time for up to 10 seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            long end = System.currentTimeMillis() + 10000;
            while (server.at("/broker-service/commandbatch").isEmpty() && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            HttpStubServer.Received batch = server.at("/broker-service/commandbatch").get(0);
            assertTrue(batch.uri.contains("v=4&p=80&unionId=union-1"));
            String[] lines = batch.text().split("\n");
            assertEquals(2, lines.length);
            // A limit of -1 keeps trailing empty fields, so field indexes stay fixed even when the
            // last fields are empty.
            String[] first = lines[0].split("\t", -1);
            assertEquals("1000", first[0]);
            // The URL is percent-encoded before it is written into field 4.
            assertEquals("http%3A%2F%2Fapi.example%2Forder%3Fid%3D1", first[4]);
            assertEquals("512", first[7]);
            // The second report's last argument, the error text, lands in field 10.
            assertEquals("timeout", lines[1].split("\t", -1)[10]);
        }
    }
}
