/*
 * These Robolectric tests cover the union-id and one-id SDK against a stub HTTP server. They check
 * fetching ids, storing them, sharing them through content providers, reading them back on a later
 * start, and handling a refused reply. setUp clears four singletons by reflection, so each test
 * builds new managers while the stored preferences, files and provider data remain. listen
 * registers an observer that records every delivered id and checks that delivery happens on the
 * main looper. Tests then wait for results with Idle.until.
 */
package com.meituan.android.common.unionid;

import com.sankuai.erp.dual.screen.Idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;

import com.meituan.android.common.unionid.oneid.OneIdManager;
import com.meituan.android.common.unionid.oneid.cache.OneIdCache;
import com.meituan.android.common.unionid.oneid.cache.OneIdFileCache;
import com.meituan.android.common.unionid.oneid.cache.OneIdListener;
import com.meituan.android.common.unionid.oneid.cache.OneIdProvider;
import com.meituan.android.common.unionid.oneid.LocalIdProvider;
import com.meituan.android.common.unionid.oneid.network.NetworkHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stub.HttpStubServer;

@RunWith(RobolectricTestRunner.class)
public class UnionIdTest {

    private HttpStubServer server;
    private Application app;

    /** Each test is a fresh process: the SDK's singletons start again. */
    public static void resetSingletons() throws Exception {
        for (Class<?> type : new Class<?>[]{UnionIdManager.class, UnionIdStorage.class, OneIdManager.class, OneIdCache.class}) {
            java.lang.reflect.Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        resetSingletons();
        server = new HttpStubServer(80);
    }

    @After
    public void tearDown() {
        server.close();
    }


    private List<String> listen() {
        // A copy-on-write list is used so that ids added by the callback are visible to the test
        // thread whichever thread delivers them.
        final List<String> ids = new CopyOnWriteArrayList<>();
        UnionIdManager.getInstance(app).addListener(new UnionIdObserver() {
            @Override
            public void onUnionIdUpdated(String unionId) {
                // A failure here is thrown from inside the callback rather than from the test
                // method.
                assertTrue(Looper.myLooper() == Looper.getMainLooper());
                ids.add(unionId);
            }
        });
        return ids;
    }

    @Test
    public void unionIdFromTheServerIsStoredEncryptedSharedAndReadBackOnTheNextStart() throws Exception {
        server.put("/api/unionid", "{\"status\":0,\"unionid\":\"U-42\"}");
        UnionIdManager.getInstance(app).init();
        List<String> ids = listen();
        Idle.until(() -> !ids.isEmpty());
        assertEquals("U-42", ids.get(0));
        // The first request body must be JSON whose "type" is "Android".
        assertEquals("Android", new JSONObject(server.at("/api/unionid").get(0).text()).getString("type"));
        String stored = UnionIdStorage.getInstance(app).getUnionId();
        // The stored form must differ from the plain id, while the manager still returns "U-42".
        assertNotEquals("U-42", stored);
        assertEquals("U-42", UnionIdManager.getInstance(app).getUnionId());
        // Provider code 0 returns the stored form in column 0. try-with-resources closes the
        // cursor, and a null cursor would fail with a NullPointerException.
        try (Cursor cursor = app.getContentResolver().query(UnionIdProvider.buildUri(app.getPackageName(), 0), null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals(stored, cursor.getString(0));
        }

        // The app's own start may also have asked; the next start asks nobody.
        int asked = server.at("/api/unionid").size();
        resetSingletons();
        UnionIdManager.getInstance(app).init();
        List<String> again = listen();
        Idle.until(() -> !again.isEmpty());
        assertEquals("U-42", again.get(0));
        assertEquals(asked, server.at("/api/unionid").size());
    }

    @Test
    public void refusedUnionIdLeavesNoIdAndNoCrash() throws Exception {
        // Status 1 refuses the id. After the request arrives, a 200 ms sleep and a main-looper
        // idle let any late delivery run before the list is checked, and the id must then be ""
        // rather than null.
        server.put("/api/unionid", "{\"status\":1}");
        UnionIdManager.getInstance(app).init();
        List<String> ids = listen();
        Idle.until(() -> !server.at("/api/unionid").isEmpty());
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // Passing ids.toString() as the message shows which ids arrived if the list isn't empty.
        assertTrue(ids.toString(), ids.isEmpty());
        assertEquals("", UnionIdManager.getInstance(app).getUnionId());
    }

    @Test
    public void oneIdIsFetchedOnceADayCachedAndGivenToLateListeners() throws Exception {
        server.put("/api/oneid", "{\"data\":{\"unionId\":\"O-7\"}}");
        final List<String> ids = new CopyOnWriteArrayList<>();
        OneIdListener listener = new OneIdListener() {
            @Override
            public void onOneIdChanged(String oneId) {
                ids.add(oneId);
            }
        };
        // The listener is added before init, so the first delivery reaches it directly.
        OneIdManager.getInstance(app).addListener(listener);
        OneIdManager.getInstance(app).init();
        Idle.until(() -> !ids.isEmpty());
        assertEquals("O-7", ids.get(0));
        JSONObject info = new JSONObject(server.at("/api/oneid").get(0).text());
        assertEquals("android", info.getJSONObject("environmentInfo").getString("osName"));
        // The request carries the same local id that LocalIdProvider returns.
        assertEquals(LocalIdProvider.getLocalId(app), info.getJSONObject("idInfo").getString("localId"));
        assertEquals("O-7", OneIdCache.getInstance(app).getOneId());

        // A second init plus re-adding the same listener must deliver the cached "O-7" again. The
        // server count staying at 1 proves no new request went out.
        OneIdManager.getInstance(app).init();
        OneIdManager.getInstance(app).addListener(listener);
        Idle.until(() -> ids.size() == 2);
        assertEquals("O-7", ids.get(1));
        assertEquals(1, server.at("/api/oneid").size());
    }

    @Test
    public void aOneIdReplyWithoutDataEndsInOnError() {
        server.put("/api/oneid", "{\"status\":0}");
        final List<String> calls = new CopyOnWriteArrayList<>();
        new NetworkHandler().sendRequest("http://oneid.example/api/oneid", "{}", new NetworkHandler.Callback() {
            @Override
            public void onSuccess(String deviceId) {
                calls.add("success");
            }

            @Override
            public void onError() {
                calls.add("error");
            }
        }, "POST");
        // The check follows the call with no waiting, so the callback must have run before
        // sendRequest returned. A body without "data" must lead only to onError.
        assertEquals(java.util.Collections.singletonList("error"), calls);
    }

    @Test
    public void localIdStaysTheSameAcrossItsStores() {
        String localId = LocalIdProvider.getLocalId(app);
        assertTrue(localId.length() > 0);
        assertEquals(localId, OneIdCache.getInstance(app).getLocalId());
        assertEquals(localId, OneIdFileCache.getLocalId());
        // The preferences are lost: the file copy brings the same id back.
        OneIdCache.getInstance(app).setLocalId("");
        assertEquals(localId, LocalIdProvider.getLocalId(app));
        assertEquals(localId, OneIdCache.getInstance(app).getLocalId());
    }

    @Test
    public void providersAnswerOtherAppsQueriesAndUpdates() {
        ContentValues values = new ContentValues();
        values.put("localId", "L-1");
        // Provider code 4 updates the local id and code 3 reads it back. update returns the
        // changed-row count, which must be 1.
        assertEquals(1, app.getContentResolver().update(OneIdProvider.buildUri(app.getPackageName(), 4), values, null, null));
        try (Cursor cursor = app.getContentResolver().query(OneIdProvider.buildUri(app.getPackageName(), 3), null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("L-1", cursor.getString(0));
        }
        values = new ContentValues();
        values.put("unionid", "shared");
        // The union-id provider works the same way: code 1 updates and code 0 queries.
        assertEquals(1, app.getContentResolver().update(UnionIdProvider.buildUri(app.getPackageName(), 1), values, null, null));
        try (Cursor cursor = app.getContentResolver().query(UnionIdProvider.buildUri(app.getPackageName(), 0), null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("shared", cursor.getString(0));
        }
    }
}
