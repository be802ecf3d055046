/*
 * Tests the update flow behind ConfigUpdater.update against a stub server: the version check, the
 * AlertDialog prompt, and the download with its progress dialog. They also check the install
 * intent through the file provider and the failure toast. setUp removes any earlier apk, mounts
 * external storage and resets the update SDK's singleton so each test starts clean. The last test
 * calls the SDK directly to check that it refuses to prompt for the generated apk.
 */
package com.sankuai.erp.dual.screen.update;

import com.sankuai.erp.dual.screen.Idle;
import static com.sankuai.erp.dual.screen.SecondScreens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.meituan.android.uptodate.UpdateManager;
import com.meituan.android.uptodate.model.VersionInfo;
import com.meituan.android.uptodate.util.UpdateFileUtils;
import com.meituan.android.uptodate.util.UpdateUtils;
import com.sankuai.erp.dual.screen.config.ConfigUpdater;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import stub.HttpStubServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {

    /**
     * Offers a non-forced update to 2.3.0 (20300), downloaded from the stub server's /app.apk
     * path.
     */
    private static final String NEW_VERSION = "{\"versioninfo\":{\"isUpdated\":true,\"currentVersion\":20300,"
            + "\"versionname\":\"2.3.0\",\"changeLog\":\"修复问题\",\"forceupdate\":0,"
            + "\"appHttpsUrl\":\"http://download.example/app.apk\"}}";

    private HttpStubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new HttpStubServer(80);
        // Removes any apk left over from an earlier test, so each download starts from nothing.
        new File(UpdateFileUtils.getApkPath(app)).delete();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The update SDK keeps the application of the process; each test has a new one.
        java.lang.reflect.Field instance = UpdateManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        server.close();
    }


    /**
     * The bytes count upward and wrap with the byte cast, e.g. bytes[256] is 0; they are only
     * filler content, not a real apk.
     */
    private static byte[] apk(int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) i;
        }
        return bytes;
    }

    /**
     * Waits for an AlertDialog; if none has appeared, the guarded cast returns null and the
     * caller's assert fails.
     */
    private AlertDialog prompt() throws Exception {
        Idle.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog ? (AlertDialog) dialog : null;
    }

    @Test
    public void offeredUpdateIsDownloadedWithProgressAndInstalled() throws Exception {
        server.put("/api/version", NEW_VERSION);
        server.put("/app.apk", "application/vnd.android.package-archive", apk(50000));
        ConfigUpdater.update();

        AlertDialog prompt = prompt();
        assertNotNull(prompt);
        List<String> texts = texts(prompt.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("发现新版本 2.3.0", "修复问题", "更新", "取消")));
        // The version request carries version=20200.
        assertTrue(server.at("/api/version").get(0).uri.contains("version=20200"));

        // Accepting the prompt starts the download; once it ends, an install activity is started.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Idle.until(() -> shadowOf(app).peekNextStartedActivity() != null);

        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The apk is handed to the installer through the app's file provider, not as a file path.
        assertEquals("content://com.sankuai.erp.dual.screen.upgrade.fileprovider/update/update.apk", install.getData().toString());

        UpdateProgressDialog progress = null;
        // Keeps the last UpdateProgressDialog among the dialogs shown.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof UpdateProgressDialog) {
                progress = (UpdateProgressDialog) dialog;
            }
        }
        assertNotNull(progress);
        texts = texts(progress.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("100%"));
        assertTrue(texts.toString(), texts.contains("新版本下载完成"));
        // The 50000-byte apk is shown as 50 kB, and either format is accepted.
        assertTrue(texts.toString(), texts.contains("50.00 kB/50.00 kB") || texts.contains("50 kB/50 kB"));
    }

    @Test
    public void noNewVersionShowsNothing() throws Exception {
        server.put("/api/version", "{\"versioninfo\":{\"isUpdated\":false}}");
        ConfigUpdater.update();
        Idle.until(() -> !server.at("/api/version").isEmpty());
        // Waits a further 200 ms and idles the looper, so a late prompt would still be seen before
        // the assert.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void failedDownloadShowsTheFailureAndInstallsNothing() throws Exception {
        // Nothing is served at missing.apk, so the download fails.
        server.put("/api/version", NEW_VERSION.replace("app.apk", "missing.apk"));
        ConfigUpdater.update();
        prompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Idle.until(() -> "新版本下载失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("新版本下载失败", ShadowToast.getTextOfLatestToast());
        // After the failure no install activity was started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void sdkInstallPromptRefusesAnApkWhoseCertificateDoesNotMatch() throws Exception {
        server.put("/app.apk", "application/vnd.android.package-archive", apk(1000));
        VersionInfo info = new VersionInfo();
        info.isUpdated = true;
        info.currentVersion = 20300;
        info.appHttpsUrl = "http://download.example/app.apk";
        UpdateManager manager = UpdateManager.getInstance(app);
        manager.unregister();
        // Feeds a version record straight into the SDK instead of going through a version request.
        manager.handleVersionInfo(info, "638c81261479c2104ede3f2518e91725");
        // Not manual: at the end of the download the SDK's own install prompt checks the signature.
        manager.startUpdate(false, "test", false);
        // Waits until the apk has been requested, then pumps the looper for about 400 ms so the
        // end of the download is handled.
        Idle.until(() -> !server.at("/app.apk").isEmpty());
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // No prompt and no install follow the download of the generated bytes.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(app).getNextStartedActivity());

        // The same check asked directly.
        UpdateUtils.showInstallPrompt(app, "", 20300);
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(shadowOf(app).getNextStartedActivity() != null);
    }
}
