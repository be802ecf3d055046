/*
 * Serves a config that has sampleHit true but no config object of switches. It initializes the
 * agent, waits for the config to load, then runs the main looper so the posted handling completes.
 * It expects the cpu switch to be off as a result.
 */
package com.meituan.android.common.performance;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.meituan.android.common.performance.config.PerformanceConfig;
import com.sankuai.erp.dual.screen.Idle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stub.HttpStubServer;

@RunWith(RobolectricTestRunner.class)
public class SampledConfigWithoutSwitchesTest {

    @Test
    public void aSampledConfigWithoutItsSwitchesTurnsTheSampledMonitorsOff() throws Exception {
        // try-with-resources closes the port 80 stub when the test ends, since this class has no
        // tearDown.
        try (HttpStubServer server = new HttpStubServer(80)) {
            server.put("/api/config", "{\"sampleHit\":true,\"apiError\":false}");
            Application app = RuntimeEnvironment.getApplication();
            PerformanceAgent.initialize(app, PerformanceAgentTest.environment(app));
            Idle.until(() -> PerformanceConfig.getInstance().isConfigLoaded());
            // The config result is handled on the main thread.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertFalse(PerformanceConfig.getInstance().getSwitches().isCpu());
        }
    }
}
