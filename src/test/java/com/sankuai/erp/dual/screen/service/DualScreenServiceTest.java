/*
 * End-to-end tests of DualScreenService: start() calls onCreate, waits for the pole display to
 * connect and for its first write of 0.00, and pos() then sends codes through DualScreenChannel as
 * the POS does. The tests check the visible screen panels, the pole display's last command, the
 * version requests made to the stub server, and the timers that run when the main looper is moved
 * on with idleFor. The boot receiver and the overlay permission request are covered without
 * starting the full service.
 */
package com.sankuai.erp.dual.screen.service;

import com.sankuai.erp.dual.screen.Idle;
import static com.sankuai.erp.dual.screen.SecondScreens.layout;
import static com.sankuai.erp.dual.screen.SecondScreens.visibleChildren;
import static com.sankuai.erp.dual.screen.device.DeviceShowHelperTest.lastShown;
import static com.sankuai.erp.dual.screen.handler.ShowPresentationHelperTest.order;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.sankuai.erp.device.serial.customershow.CustomerShowHelper;
import com.sankuai.erp.dual.screen.SecondScreens;
import com.sankuai.erp.dual.screen.handler.ConfigState;
import com.sankuai.erp.dual.screen.prefs.ScreenPrefs;
import com.sankuai.screen.channel.DualScreenChannel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

import android_serialport_api.SerialPort;
import stub.HttpStubServer;

@RunWith(RobolectricTestRunner.class)
public class DualScreenServiceTest {

    private static final int ORDER = 4096;
    private static final int HOME_BANNER = 4097;

    private HttpStubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new HttpStubServer(80);
        // Every version check gets "no update", so no dialog gets in the way of the screen checks.
        server.put("/api/version", "{\"versioninfo\":{\"isUpdated\":false}}");
        ShadowDisplayManager.addDisplay("w1366dp-h768dp");
        // Clears the pole display record so lastShown starts out empty.
        SerialPort.recordFile(new File("/dev/ttyS1")).delete();
    }

    @After
    public void tearDown() {
        server.close();
    }


    /** Started as the boot receiver asks, then sent each code through the channel as the POS does. */
    private ServiceController<DualScreenService> start() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<DualScreenService> service = Robolectric.buildService(DualScreenService.class);
        // onCreate is called directly on the built service instead of going through the
        // controller's create().
        service.get().onCreate();
        // The pole display connects on its own thread and drops what comes first, as on a device; the service's first
        // message waits here until that connect is done.
        java.lang.reflect.Field connected = CustomerShowHelper.class.getDeclaredField("initialized");
        connected.setAccessible(true);
        // Polls the private "initialized" flag for up to 10 s (500 rounds of 20 ms).
        for (int i = 0; i < 500 && !connected.getBoolean(CustomerShowHelper.getInstance()); i++) {
            Thread.sleep(20);
        }
        // After connecting, the service's first pole write is total 0.00 on lamp 2.
        Idle.until(() -> "2:0.00".equals(lastShown()));
        return service;
    }

    private static void pos(int code, String json) {
        // send must return true while the service is running; idling the main looper then lets the
        // code be handled before any assert.
        assertTrue(DualScreenChannel.INSTANCE.send(code, json));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootStartsTheServiceUnlessItRuns() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DualScreenService.class.getName(), started.getComponent().getClassName());

        // Registers the service as already running, so a second boot broadcast must not start it
        // again.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, DualScreenService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void withoutOverlayPermissionItOnlyAsksForIt() {
        ShadowSettings.setCanDrawOverlays(false);
        // Only creates the service; with overlays denied, its only visible effect is the request
        // for the permission.
        Robolectric.buildService(DualScreenService.class).create();
        Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        // The request names this app's own package.
        assertEquals("package:com.sankuai.erp.dual.screen", asked.getDataString());
        assertNull(SecondScreens.current());
    }

    @Test
    public void startShowsHomeAndTotalZeroThenFollowsThePos() throws Exception {
        start();
        assertEquals(Collections.singletonList(HOME_BANNER), visibleChildren());
        assertEquals("2:0.00", lastShown());

        pos(2000, order(null, "牛肉面"));
        assertEquals(ORDER, (int) visibleChildren().get(0));
        // The order's ¥33.00 total reaches the pole display as 33.00 on lamp 2.
        assertEquals("2:33.00", lastShown());

        // 1500 reaches the pole display only.
        pos(1500, "{\"gathering\":\"50\",\"oddChange\":\"17\"}");
        assertEquals("4:17.00", lastShown());
        assertEquals(ORDER, (int) visibleChildren().get(0));

        // 6000 saves the POS config and checks for an update.
        pos(6000, "{\"versionCode\":2040000,\"poiId\":5,\"tenantId\":6,\"tenantNo\":7}");
        assertEquals(5, ScreenPrefs.getPoiId());
        assertTrue(ConfigState.getInstance().isCodeShowSupported());
        // One check was made at start, so a count of two or more shows that 6000 caused another.
        Idle.until(() -> server.at("/api/version").size() >= 2);
        assertTrue(server.at("/api/version").size() >= 2);

        // Five minutes without codes: home again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(Collections.singletonList(HOME_BANNER), visibleChildren());
    }

    @Test
    public void afterPaymentAnEmptyOrderIsSkippedAndHomeReturnsInFiveSeconds() throws Exception {
        start();
        pos(2000, order(null, "牛肉面"));
        pos(4000, order(null, "牛肉面"));
        // After the 4000, an order with no items does not switch to home at once.
        pos(2000, order(null));
        assertEquals(ORDER, (int) visibleChildren().get(0));
        // Five seconds later the home carousel is shown, and the layout is still on screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(Collections.singletonList(HOME_BANNER), visibleChildren());
        assertTrue(layout().isShown());
    }

    @Test
    public void hourlyUpdateCheckAndStatisticsRecordRun() throws Exception {
        start();
        // The first version check happens at start; an hour of looper time triggers exactly one
        // more.
        Idle.until(() -> server.at("/api/version").size() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        Idle.until(() -> server.at("/api/version").size() == 2);
        assertEquals(2, server.at("/api/version").size());
        int recorded = com.meituan.android.common.statistics.storage.StorageFactory.getStore(app).getCount();
        // The statistics store must hold at least two records by this point.
        assertTrue(recorded >= 2);
    }

    @Test
    public void destroyReleasesChannelTimersAndPoleDisplay() throws Exception {
        ServiceController<DualScreenService> service = start();
        pos(2000, order(null, "牛肉面"));
        // After destroy the channel refuses sends, and five minutes of looper time no longer bring
        // home back, so the idle timer was cancelled.
        service.destroy();
        assertFalse(DualScreenChannel.INSTANCE.send(1000, null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(ORDER, (int) visibleChildren().get(0));
    }
}
