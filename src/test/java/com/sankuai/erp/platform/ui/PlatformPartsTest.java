/*
 * Self-contained Robolectric checks of smaller platform pieces. They cover a text dialog's
 * buttons, storing the push token when its broadcast arrives, and the permission activity
 * reporting back through a listener kept in PendingObjectStore. They also cover how the fold
 * indicator view draws, a Retrofit form post against a local HttpStubServer, and how
 * DownloadTracker configures and follows requests on the system DownloadManager. Native graphics
 * mode is set for the whole class so the drawing test reads real pixels from its bitmap.
 */
package com.sankuai.erp.platform.ui;

import static com.sankuai.erp.dual.screen.SecondScreens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.meituan.android.mtnb.PendingObjectStore;
import com.meituan.android.mtnb.system.RequestPermissionActivity;
import com.sankuai.android.hertz.ui.MoreDetailsView;
import com.sankuai.erp.platform.R;
import com.sankuai.erp.platform.component.upgrade.DownloadTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlatformPartsTest {

    @Test
    public void commonTextDialogShowsItsTextsAndRunsItsActions() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        final List<String> actions = new ArrayList<>();
        // No cancel text is set, so the 取消 asserted below must come from the dialog's own default.
        CommonTextDialog dialog = new CommonTextDialog().setTitle("确认退出？").setEnsureText("退出")
                .setEnsureAction(() -> actions.add("ensure")).setCancelAction(() -> actions.add("cancel"));
        dialog.show(activity.getSupportFragmentManager(), "text");
        View view = dialog.getView();
        assertTrue(texts(view).containsAll(java.util.Arrays.asList("确认退出？", "退出", "取消")));
        // The cancel and cancel2 views both run the single cancel action, which is why two cancel
        // entries follow the ensure entry.
        view.findViewById(R.id.common_text_dialog_ensure).performClick();
        view.findViewById(R.id.common_text_dialog_cancel2).performClick();
        view.findViewById(R.id.common_text_dialog_cancel).performClick();
        assertEquals(java.util.Arrays.asList("ensure", "cancel", "cancel"), actions);
    }

    @Test
    public void pushTokenIsStoredOnTheTokenBroadcast() {
        Application app = RuntimeEnvironment.getApplication();
        // The token is stored where the push library keeps it, under "token" in the "push_service"
        // preferences; the receiver must copy it into the default preferences as PUSH_TOKEN.
        app.getSharedPreferences("push_service", Context.MODE_PRIVATE).edit().putString("token", "tok-1").commit();
        app.sendBroadcast(new Intent("com.dianping.dpmtpush.RECEIVE_TOKEN"));
        // Broadcasts are delivered on the main looper, so it has to be idled before the preference
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("tok-1", PreferenceManager.getDefaultSharedPreferences(app).getString("PUSH_TOKEN", ""));
    }

    @Test
    public void permissionActivityReportsTheContactsResultToTheWaitingListener() throws Exception {
        final List<Boolean> results = new ArrayList<>();
        // The listener interface is looked up by name and implemented with a dynamic proxy; every
        // call on the proxy records its first argument as a Boolean result.
        Class<?> listenerType = Class.forName("com.meituan.android.mtnb.system.PermissionResultListener");
        Object listener = Proxy.newProxyInstance(listenerType.getClassLoader(), new Class<?>[]{listenerType},
                (proxy, method, args) -> results.add((Boolean) args[0]));
        // The activity receives only the key key-1 in its extra and has to fetch the listener from
        // PendingObjectStore with it.
        PendingObjectStore.put("key-1", listener);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RequestPermissionActivity.class)
                .putExtra("request_contacts_permission", "key-1");
        RequestPermissionActivity activity = Robolectric.buildActivity(RequestPermissionActivity.class, intent).setup().get();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.READ_CONTACTS));
        activity.onRequestPermissionsResult(0, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(java.util.Collections.singletonList(false), results);
        // After reporting the result, the activity finishes itself.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void moreDetailsViewDrawsPlusFoldedAndMinusUnfolded() {
        MoreDetailsView view = new MoreDetailsView(RuntimeEnvironment.getApplication(), null);
        // Laid out at 20 by 20 pixels so that drawing has a size. Pixel (10,2) lies near the top
        // centre, where a vertical stroke would pass, and (2,10) lies near the left middle, where
        // a horizontal stroke would pass.
        view.layout(0, 0, 20, 20);
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        assertTrue(bitmap.getPixel(10, 2) != Color.TRANSPARENT);
        assertTrue(bitmap.getPixel(2, 10) != Color.TRANSPARENT);
        view.setFolding(false);
        // Cleared so the second draw is judged only on its own pixels.
        bitmap.eraseColor(Color.TRANSPARENT);
        view.draw(new Canvas(bitmap));
        // When unfolded, the vertical stroke is gone and only the horizontal one remains, which
        // makes a minus.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(10, 2));
        assertTrue(bitmap.getPixel(2, 10) != Color.TRANSPARENT);
    }

    @Test
    public void authorityCheckPostsItsFormFields() throws Exception {
        // try-with-resources closes the port-80 server even when an assertion fails.
        try (stub.HttpStubServer server = new stub.HttpStubServer(80)) {
            server.put("/api/v1/auth", "{\"granted\":true}");
            com.meituan.android.mtnb.basicBusiness.core.service.CheckAuthorityService service =
                    new com.sankuai.meituan.retrofit2.Retrofit.Builder().baseUrl("http://auth.example/")
                            .addConverterFactory(com.sankuai.meituan.retrofit2.converter.gson.GsonConverterFactory.create())
                            .build().create(com.meituan.android.mtnb.basicBusiness.core.service.CheckAuthorityService.class);
            // The map is sent as a form body, so the space in "t 1" arrives encoded as +, giving
            // token=t+1.
            Object answer = service.getCheckAuthority(java.util.Collections.singletonMap("token", "t 1")).execute().body();
            assertEquals("token=t+1", server.at("/api/v1/auth").get(0).text());
            // Gson turns the JSON object reply into a Map, so granted reads back as the Boolean
            // true.
            assertEquals(true, ((java.util.Map<?, ?>) answer).get("granted"));
        }
    }

    @Test
    public void downloadTrackerReportsTheSystemDownloadsProgressAndEnd() {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> events = new ArrayList<>();
        DownloadTracker.DownloadListener listener = new DownloadTracker.DownloadListener() {
            public void onStartFailed() { events.add("startFailed"); }
            public void onEnqueued(long jobId) { events.add("enqueued"); }
            public void onTimeout(long jobId) { events.add("timeout"); }
            public void onFailure(long jobId, int reason) { events.add("failure"); }
            public void onProgress(long jobId, int soFar, int total) { events.add("progress"); }
            public void onSuccess(long jobId, String localUri) { events.add("success"); }
        };
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The host's download ids start at 0; a device's start at 1.
        manager.enqueue(new DownloadManager.Request(Uri.parse("http://download.example/other")));
        // Enqueued after the other request, so the tracker's id is above 0, as on a device where
        // ids start at 1.
        long id = DownloadTracker.getInstance(app).enqueue(
                new DownloadTracker.DownloadTask(Uri.parse("http://download.example/app.apk"), listener));
        assertTrue(id > 0);
        // A download that is not silent shows its notification; a pause (waiting for network) is no failure.
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
                shadowOf(shadowOf(manager).getRequest(id)).getNotificationVisibility());
        // Status changes are set directly on the recorded request; the tracker sees them only
        // while the main looper runs for the idled second.
        shadowOf(shadowOf(manager).getRequest(id)).setStatus(DownloadManager.STATUS_PAUSED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(shadowOf(manager).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Only enqueued and success are recorded: the paused status produced neither a failure nor
        // a timeout.
        assertEquals(java.util.Arrays.asList("enqueued", "success"), events);
        assertFalse(events.contains("timeout"));

        // A silent wifi-only download: no notification, and wifi only.
        long quiet = DownloadTracker.getInstance(app).enqueue(new DownloadTracker.DownloadTask(
                Uri.parse("http://download.example/app.apk"), listener).setSilent(true).setWifiOnly(true));
        assertEquals(DownloadManager.Request.VISIBILITY_HIDDEN, shadowOf(shadowOf(manager).getRequest(quiet)).getNotificationVisibility());
        assertEquals(DownloadManager.Request.NETWORK_WIFI, shadowOf(shadowOf(manager).getRequest(quiet)).getAllowedNetworkTypes());
    }
}
