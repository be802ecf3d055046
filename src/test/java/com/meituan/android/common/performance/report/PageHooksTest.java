/*
 * Runs the page hooks of PerformanceAgent against a stub HTTP server on port 80, with a shadow
 * TrafficStats and a paused choreographer that spaces frames 20 ms apart. A stored FPS session is
 * uploaded at start. The test then creates and shows an activity with a list and a WebView, drives
 * a fling, page loads and a load error, raises received traffic, pauses the page, reports page
 * views and sends screen off. The collected uploads are expected to carry scroll frames, the
 * 5000-byte traffic difference, a page view, the load time, WebView load and error metrics. The
 * session store is then read back.
 */
package com.meituan.android.common.performance.report;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.meituan.android.common.performance.PerformanceAgent;
import com.meituan.android.common.performance.PerformanceAgentTest;
import com.meituan.android.common.performance.config.PerformanceConfig;
import com.meituan.android.common.performance.tracker.ActivityTracker;
import com.sankuai.erp.dual.screen.Idle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import stub.HttpStubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageHooksTest.UidTraffic.class)
public class PageHooksTest {

    /** The host's per-app traffic counters, which Robolectric leaves unsupported. */
    @Implements(TrafficStats.class)
    public static class UidTraffic {
        /**
         * Received bytes the shadow reports; raising it from 1000 to 6000 makes the expected
         * traffic difference 5000.
         */
        static long bytes = 1000;

        /**
         * Robolectric calls this for TrafficStats.getUidRxBytes, so every uid reads the same
         * counter.
         */
        @Implementation
        protected static long getUidRxBytes(int uid) {
            return bytes;
        }

        @Implementation
        protected static long getUidTxBytes(int uid) {
            // Sent bytes stay 0, so the traffic metric equals the received difference.
            return 0;
        }
    }

    public static class PageActivity extends Activity {
        /**
         * Kept in fields so the test can reach the hooked list and WebView after the activity is
         * built.
         */
        ListView list;
        WebView web;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout layout = new LinearLayout(this);
            list = new ListView(this);
            list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new String[]{"tea", "rice"}));
            web = new WebView(this);
            layout.addView(list);
            layout.addView(web);
            setContentView(layout);
        }
    }

    private final HttpStubServer server;

    public PageHooksTest() throws Exception {
        server = new HttpStubServer(80);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private String uploaded() {
        StringBuilder all = new StringBuilder();
        // Joins the bodies only, so assertions match JSON text across every upload.
        for (HttpStubServer.Received received : server.at("/api/collect")) {
            all.append(received.text()).append('\n');
        }
        return all.toString();
    }

    private static void idle(int millis) {
        // Advances the main looper's clock, running posted tasks and frame callbacks for that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static WebResourceRequest request(String url) {
        // Only getUrl and isForMainFrame carry meaning for the error callback; the headers are
        // null.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return null;
            }
        };
    }

    @Test
    public void aShownPageReportsFramesScrollingTrafficLoadTimesAndWebViewLoadsAndTheStartUploadsStoredSessions() throws Exception {
        server.put("/api/config", PerformanceAgentTest.CONFIG);
        server.put("/api/collect", "{\"status\":200}");
        // Frame callbacks come at 20 ms spacing as the looper clock moves, which gives the frame
        // counters known timings.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(20));
        Application app = RuntimeEnvironment.getApplication();
        PerformanceAgent.initialize(app, PerformanceAgentTest.environment(app));
        // A session from an earlier run with 7 bad frames; the start round is expected to upload
        // it as a lag log.
        FpsStorage.save("{\"type\":\"lag\",\"tags\":{\"pageName\":\"session\",\"badFrameCount\":7}}");
        Idle.until(() -> PerformanceConfig.getInstance().isConfigLoaded() && uploaded().contains("\"badFrameCount\":7"));
        assertTrue(uploaded(), uploaded().contains("\"logs\":["));

        ActivityController<PageActivity> page = Robolectric.buildActivity(PageActivity.class).create();
        // The 120 ms between create and visible is what the gload check expects, a value from 120
        // to 199.
        idle(120);
        page.start().resume().visible();
        idle(500);
        ListView list = page.get().list;
        // The list listener is read through reflection from its private field, where the agent's
        // hook sits; calling it directly simulates fling then idle.
        Field field = AbsListView.class.getDeclaredField("mOnScrollListener");
        field.setAccessible(true);
        AbsListView.OnScrollListener scroll = (AbsListView.OnScrollListener) field.get(list);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        idle(300);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        WebView web = page.get().web;
        // The WebView client is the agent's; started and finished 200 ms apart on the looper clock
        // give a webview load of 200.
        web.getWebViewClient().onPageStarted(web, "http://h5.example/menu", null);
        idle(200);
        web.getWebViewClient().onPageFinished(web, "http://h5.example/menu");
        web.getWebViewClient().onPageStarted(web, "http://h5.example/bill", null);
        // Error code -2 on the main frame is expected to appear as a webview error of "1" with
        // code -2.
        web.getWebViewClient().onReceivedError(web, request("http://h5.example/bill"), new WebResourceError() {
            public int getErrorCode() {
                return -2;
            }

            public CharSequence getDescription() {
                return "host lookup";
            }
        });
        UidTraffic.bytes = 6000;
        // Real-time sleeps before and after pause give background work time to read the traffic
        // counter.
        Thread.sleep(300);
        page.pause();
        Thread.sleep(500);

        // The minute round's page-view counters.
        ActivityTracker.getInstance().report(app);
        // The test relies on the screen-off broadcast to send the round that carries this page's
        // lag log.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Idle.until(() -> uploaded().contains("\"type\":\"lag\",\"tags\":{\"pageName\":\"" + PageActivity.class.getName()));
        String upload = uploaded();
        assertTrue(upload, upload.matches("(?s).*\"scrollTotalFrameCount\":[1-9].*"));
        assertTrue(upload, upload.contains("\"mobile.business.traffic\":5000"));
        assertTrue(upload, upload.contains("{\"type\":\"counter\",\"metrics\":{\"mobile.page.view\":1}"));
        assertTrue(upload, upload.matches("(?s).*\"mobile.view.gload\":1[2-9][0-9].*"));
        assertTrue(upload, upload.contains("\"mobile.webview.load\":200") && upload.contains("h5.example\\/menu"));
        assertTrue(upload, upload.contains("\"mobile.webview.error\":\"1\"") && upload.contains("\"code\":-2"));
        // Reads the first record in the session store afterwards, which must now show 2 bad frames
        // for the session page.
        String session = FpsStorage.loadAll().get(0);
        assertTrue(session, session.contains("\"pageName\":\"session\",\"badFrameCount\":2"));
    }
}
