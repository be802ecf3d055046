/*
 * Drives the manual update check end to end under Robolectric. An UpdateChecker fragment queries a
 * version endpoint on a local HttpStubServer at port 80 and shows a prompt. On confirm it starts
 * UpdateService, whose download from an HTTPS HttpStubServer on port 443 ends in an install
 * intent, a progress dialog and a notification. setUp registers a CheckListener that records
 * confirm, dismiss and cancel into events, which each test compares against; tearDown closes both
 * servers so the ports are free again. Work on other threads is awaited with Idle.until before any
 * assertion.
 */
package com.sankuai.erp.platform.component.upgrade;

import com.sankuai.erp.dual.screen.Idle;
import static com.sankuai.erp.dual.screen.SecondScreens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.sankuai.erp.platform.ui.QueryDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stub.HttpStubServer;

@RunWith(RobolectricTestRunner.class)
public class UpgradeFlowTest {

    /**
     * A version reply announcing 2.3.0 with a change log and no forced update. Its download URL
     * points at the downloads server; the http scheme is still fetched over https, as setUp notes.
     */
    private static final String NEW_VERSION = "{\"versioninfo\":{\"isUpdated\":true,\"currentVersion\":20300,"
            + "\"versionname\":\"2.3.0\",\"changeLog\":\"修复问题\",\"forceupdate\":0,"
            + "\"appHttpsUrl\":\"http://download.example/app.apk\"}}";

    private HttpStubServer versions;
    private HttpStubServer downloads;
    private Application app;
    /**
     * A CopyOnWriteArrayList, so listener calls and the test's reads need no extra locking if they
     * run on different threads.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The second listener argument is null because these tests only observe the check's
        // confirm, dismiss and cancel events.
        UpdateChecker.setListeners(new UpdateChecker.CheckListener() {
            public void onConfirm() { events.add("confirm"); }
            public void onDismiss() { events.add("dismiss"); }
            public void onCancel() { events.add("cancel"); }
        }, null);
        versions = new HttpStubServer(80);
        // Without debug the upgrade URL is taken over https.
        downloads = HttpStubServer.https(443);
    }

    @After
    public void tearDown() {
        versions.close();
        downloads.close();
    }


    /**
     * Builds a FragmentActivity with an AppCompat theme, which the AppCompat AlertDialog prompt
     * requires, then adds an UpdateChecker with manual_key set to true. commitNow runs the
     * fragment's lifecycle before the caller starts asserting.
     */
    private FragmentActivity check() {
        org.robolectric.android.controller.ActivityController<FragmentActivity> controller =
                Robolectric.buildActivity(FragmentActivity.class);
        controller.get().setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light);
        FragmentActivity activity = controller.setup().get();
        UpdateChecker checker = new UpdateChecker();
        Bundle args = new Bundle();
        args.putBoolean("manual_key", true);
        checker.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(checker, "check").commitNow();
        return activity;
    }

    /**
     * Robolectric only records startService calls. This takes the next recorded intent, checks
     * that it targets UpdateService, and then creates that service and delivers the intent with
     * start id 1.
     */
    private void runStartedService() {
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1);
    }

    @Test
    public void updateFoundIsDownloadedWithProgressAndInstalled() throws Exception {
        versions.put("/api/version", NEW_VERSION);
        downloads.put("/app.apk", "application/vnd.android.package-archive", new byte[30000]);
        check();
        // Right after the commit, while the version request is still running, the latest dialog is
        // a QueryDialog; once the reply arrives, the AlertDialog prompt becomes the latest dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof QueryDialog);
        Idle.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> texts = texts(prompt.getWindow().getDecorView());
        // The title is the version name followed by 更新. The change log and the 更新 and 取消 buttons
        // come after it.
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("2.3.0更新", "修复问题", "更新", "取消")));

        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the tasks the click posted to the main looper, so the confirm event and the
        // progress dialog exist before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(java.util.Arrays.asList("confirm"), events);
        // Captured before the service runs, so this is the dialog that the download later updates
        // with 下载完成 and 100%.
        Dialog progress = ShadowDialog.getLatestDialog();
        runStartedService();
        Idle.until(() -> shadowOf(app).peekNextStartedActivity() != null);

        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The APK is handed to the installer as a FileProvider content URI for
        // upgrade/upgrade.apk, not as a file path.
        assertEquals("content://com.sankuai.erp.dual.screen.upgrade.fileprovider/upgrade/upgrade.apk",
                install.getData().toString());
        assertTrue(texts(progress.getWindow().getDecorView()).containsAll(java.util.Arrays.asList("下载完成", "100%")));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("下载完成，点击安装", shadowOf(shadowOf(notifications).getNotification(0)).getContentText());
        // Exactly one request reached the APK path, so the download ran once and was not repeated.
        assertEquals(1, downloads.at("/app.apk").size());
    }

    @Test
    public void noUpdateAndDownloadErrorsShowTheirText() throws Exception {
        versions.put("/api/version", "{\"versioninfo\":{\"isUpdated\":false}}");
        check();
        // With isUpdated false no prompt is shown: the checker shows the up-to-date toast and then
        // reports dismiss and nothing else.
        Idle.until(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
        Idle.until(() -> events.contains("dismiss"));
        assertEquals(java.util.Arrays.asList("dismiss"), events);

        // Nothing is registered at /missing.apk on the downloads server, so the service's download
        // fails and the progress dialog must show 网络异常.
        versions.put("/api/version", NEW_VERSION.replace("app.apk", "missing.apk"));
        check();
        Idle.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        runStartedService();
        Idle.until(() -> texts(progress.getWindow().getDecorView()).contains("网络异常"));
        assertTrue(texts(progress.getWindow().getDecorView()).contains("网络异常"));
    }

    @Test
    public void aDownloadStartedAfterACancelRunsToTheEnd() throws Exception {
        downloads.put("/app.apk", "application/vnd.android.package-archive", new byte[30000]);
        UpgradeManager.getManager().addListener(new UpgradeManager.UpgradeListener() {
            public void onStart(long totalSize) { }
            public void onProgress(long currentSize, long totalSize) { }
            public void onComplete(Uri uri) { events.add("complete"); }
            public void onError(String message) { events.add("error"); }
            public void onDownloadDismiss() { }
        });
        // One service instance gets the cancel, then the new download.
        UpdateService.cancelDownload(app);
        org.robolectric.android.controller.ServiceController<UpdateService> service =
                Robolectric.buildService(UpdateService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        UpdateService.startDownload(app, false, "https://download.example/app.apk");
        // withIntent reuses the service that is already created, so the second command (start id
        // 2) reaches the instance that already handled the cancel.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        Idle.until(() -> events.contains("complete"));
        // events holds only complete. There is no error, and since no check ran in this test, no
        // confirm or dismiss either.
        assertEquals(java.util.Arrays.asList("complete"), events);
    }
}
