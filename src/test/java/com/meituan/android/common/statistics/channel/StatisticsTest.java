/*
 * These Robolectric tests exercise the statistics SDK after the app has already started it. They
 * cover recording a page view with its common parameters, uploading stored events to a stub HTTP
 * server, and handing a union id to the app's listener. Each test opens the stub on port 80 in
 * setUp and closes it in tearDown, so the stub answers the SDK's /api/collect and /api/unionid
 * requests. The helpers reach the SDK's private reporter by reflection. Waits go through
 * Idle.until, which runs the main looper while background threads work.
 */
package com.meituan.android.common.statistics.channel;

import com.sankuai.erp.dual.screen.Idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.meituan.android.common.statistics.StatisticsFacade;
import com.meituan.android.common.statistics.storage.EventStore;
import com.meituan.android.common.statistics.util.DeviceUtils;
import com.meituan.android.common.unionid.UnionIdManager;
import com.sankuai.erp.platform.AppInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import stub.HttpStubServer;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    private HttpStubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new HttpStubServer(80);
    }

    @After
    public void tearDown() {
        server.close();
    }


    private static EventReporter reporter() throws Exception {
        // Reads the private field "manager" of the session data by reflection. The cast requires
        // that field to hold an EventReporter, and renaming the field breaks this at run time with
        // NoSuchFieldException.
        java.lang.reflect.Field manager = SessionData.class.getDeclaredField("manager");
        manager.setAccessible(true);
        return (EventReporter) manager.get(StatisticsFacade.getSessionData());
    }

    private static EventStore store() throws Exception {
        return reporter().getEventStore();
    }

    /** What the service records every hour. */
    private void recordPageView() throws Exception {
        // Records the count first and waits for exactly one more. If that never happens,
        // Idle.until gives up after 30 s without failing, and only the assertions that follow show
        // the gap.
        final int before = store().getCount();
        StatisticsFacade.getSessionData().logPageView(DeviceUtils.generateKey(app), "DualScreenService", null);
        Idle.until(() -> store().getCount() == before + 1);
    }

    @Test
    public void startedOnceByTheAppAndRecordsPageViewsWithTheCommonParameters() throws Exception {
        // DualScreenApplication started it; a second start changes nothing.
        EventReporter reporter = reporter();
        StatisticsFacade.initialize(app);
        // assertSame proves that the second initialize kept the reporter the app created instead
        // of building a new one.
        assertSame(reporter, reporter());
        assertEquals("data_sdk_eco", StatisticsFacade.getSessionData().getCategory());

        StatisticsFacade.updateUuid("device-uuid");
        recordPageView();
        // The arguments to query are passed as they stand. The record at index count - 1 of the
        // returned list is read as the page view just recorded.
        EventStore.EventRecord record = store().query(-1, 1000).get(store().getCount() - 1);
        JSONObject event = new JSONObject(record.getData());
        assertEquals("PV", event.getString("nm"));
        assertEquals("DualScreenService", event.getString("val_cid"));
        JSONObject env = new JSONObject(record.getEnv());
        assertEquals("device-uuid", env.getString("uuid"));
        assertEquals("com.sankuai.erp.dual.screen", env.getString("app"));
    }

    @Test
    public void storedEventsAreUploadedAndDeletedOnSuccessKeptOnFailure() throws Exception {
        // An empty 500 reply makes the first upload fail. After the request arrives, the 200 ms
        // sleep gives the reporter time to act on the reply before the check that nothing was
        // deleted.
        server.put("/api/collect", 500, "text/plain", new byte[0]);
        recordPageView();
        int stored = store().getCount();
        reporter().getScheduler().reportAll();
        Idle.until(() -> !server.at("/api/collect").isEmpty());
        Thread.sleep(200);
        assertEquals(stored, store().getCount());

        server.put("/api/collect", "{}");
        reporter().getScheduler().reportAll();
        // The second reply, "{}", must empty the store. Without this wait the assertion would race
        // the upload thread.
        Idle.until(() -> store().getCount() == 0);
        assertEquals(0, store().getCount());
        // Index 1 is the second request, the one that succeeded, which assumes the failing round
        // sent exactly one. Its body is a JSON array of groups, each with a category and an "evs"
        // array.
        JSONArray batch = new JSONArray(server.at("/api/collect").get(1).text());
        JSONObject group = batch.getJSONObject(0);
        assertEquals("data_sdk_eco", group.getString("category"));
        assertEquals("PV", group.getJSONArray("evs").getJSONObject(0).getString("nm"));
    }

    @Test
    public void theUnionIdReachesTheAppsListenerAndBecomesItsUuid() throws Exception {
        server.put("/api/unionid", "{\"status\":0,\"unionid\":\"U-9\"}");
        // The app registered its listener at start; a fetch for a new observer delivers to all.
        UnionIdManager.getInstance(app).addListener(unionId -> { });
        // Success means the listener's union id lands both in AppInfo.uuid and in the default
        // preferences under "uuid". The statistics SDK's own uuid is asserted to stay "eco".
        Idle.until(() -> "U-9".equals(AppInfo.uuid));
        assertEquals("U-9", AppInfo.uuid);
        assertEquals("U-9", PreferenceManager.getDefaultSharedPreferences(app).getString("uuid", ""));
        assertEquals("eco", StatisticsFacade.getUuid());
    }
}
