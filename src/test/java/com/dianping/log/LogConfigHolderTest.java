/*
 * Tests the LogConfigHolder singleton. Before a fetch completes, every log type reads as enabled.
 * After init, the switches fetched from an HTTPS config endpoint decide, types missing from them
 * stay enabled, and the raw config text is kept. It also checks that ErrorLogger output follows
 * the isEnabled flag of the LogConfig passed to init.
 */
package com.dianping.log;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dianping.logging.ErrorLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;

import stub.HttpStubServer;

@RunWith(RobolectricTestRunner.class)
public class LogConfigHolderTest {

    /**
     * Turns crash off, base on, and adds a sampling entry for api. getConfig is expected to return
     * text containing that entry.
     */
    private static final String SWITCHES = "{\"types\":[{\"id\":\"crash\",\"enable\":false},{\"id\":\"base\",\"enable\":true}],"
            + "\"sampleConfig\":[{\"id\":\"api\",\"sample\":0.5}],\"hertz\":[],\"appProperties\":[]}";

    /**
     * Builds a LogConfig with fixed app id 80 and union id u-1. The logging argument becomes what
     * isEnabled returns.
     */
    private static LogConfig config(final boolean logging) {
        return new LogConfig() {
            @Override
            public String getAppId() {
                return "80";
            }

            @Override
            public String getUnionId() {
                return "u-1";
            }

            @Override
            public boolean isEnabled() {
                return logging;
            }
        };
    }

    @Test
    public void fetchedSwitchesAnswerIsEnabledAndAreOnUntilThen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Before init has fetched anything, a type reads as enabled.
        assertTrue(LogConfigHolder.getInstance().isEnabled("crash"));
        try (HttpStubServer server = HttpStubServer.https(443)) {
            server.put("/broker-service/api/config", "application/json", SWITCHES.getBytes(StandardCharsets.UTF_8));
            // init fetches asynchronously. The loop waits up to 10 seconds for crash to switch off
            // and the config text to be stored.
            LogConfigHolder.getInstance().init(app, config(false));
            long end = System.currentTimeMillis() + 10000;
            while ((LogConfigHolder.getInstance().isEnabled("crash") || LogConfigHolder.getInstance().getConfig() == null)
                    && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            // The app id travels in the query string and the union id in a unionid header.
            assertTrue(server.at("/broker-service/api/config").get(0).uri.contains("appId=80"));
            assertTrue("u-1".equals(server.at("/broker-service/api/config").get(0).headers.get("unionid")));
        }
        assertFalse(LogConfigHolder.getInstance().isEnabled("crash"));
        assertTrue(LogConfigHolder.getInstance().isEnabled("base"));
        // anr is not listed in the switches and so stays enabled.
        assertTrue(LogConfigHolder.getInstance().isEnabled("anr"));
        assertTrue(LogConfigHolder.getInstance().getConfig().contains("\"api\""));
    }

    @Test
    public void errorLoggingFollowsTheLoggingSwitch() {
        Application app = RuntimeEnvironment.getApplication();
        // Re-initialising the same singleton flips the logging flag. Each ErrorLogger call is
        // filtered by the flag current at that moment.
        LogConfigHolder.getInstance().init(app, config(false));
        ErrorLogger.log(LogConfigHolderTest.class, "hidden");
        LogConfigHolder.getInstance().init(app, config(true));
        ErrorLogger.log(LogConfigHolderTest.class, "shown");
        StringBuilder logged = new StringBuilder();
        // The expected tag is the simple name of the class passed to ErrorLogger.log.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LogConfigHolderTest")) {
            logged.append(item.msg).append('\n');
        }
        assertFalse(logged.toString().contains("hidden"));
        assertTrue(logged.toString().contains("shown"));
    }
}
