/*
 * These Robolectric tests cover the update SDK's diff path. A bsdiff patch from the installed APK
 * to a new one is served by the stub, applied, checked against md5New, and given channel data in a
 * block of the result's signing block. A wrong md5New must make the SDK fetch the full APK
 * instead. setUp clears the UpdateManager singleton, writes a test APK and points sourceDir at it,
 * and answers report posts on /fe_perf. update() builds the patch and the VersionInfo, then starts
 * the update, and each test waits on listener statuses, files, stub requests and reported steps.
 */
package com.meituan.android.uptodate;

import com.sankuai.erp.dual.screen.Idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import com.meituan.android.apksig.ApkChannelWriter;
import com.meituan.android.apksig.ApkSigningBlockEditor;
import com.meituan.android.apksig.ApkSigningBlockEditorTest;
import com.meituan.android.uptodate.listener.UpdateListener;
import com.meituan.android.uptodate.model.VersionInfo;
import com.meituan.android.uptodate.util.FileHashUtils;
import com.meituan.android.uptodate.util.UpdateFileUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import io.sigpipe.jbsdiff.Diff;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stub.HttpStubServer;

@RunWith(RobolectricTestRunner.class)
public class DiffUpdateTest {

    private HttpStubServer server;
    private Application app;
    private File newApk;
    /**
     * Collects every status passed to onVersionResult. It is a thread-safe list because the tests
     * poll it while the update runs.
     */
    private final List<Integer> results = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Clearing sInstance makes getInstance build a new manager that uses this test's
        // application.
        java.lang.reflect.Field instance = UpdateManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The installed APK the patch applies to.
        File installed = new File(app.getFilesDir(), "base.apk");
        Files.write(installed.toPath(), ApkSigningBlockEditorTest.apk(true));
        // Pointing sourceDir at the written file makes it the installed APK that the patch is
        // applied to.
        app.getApplicationInfo().sourceDir = installed.getAbsolutePath();
        newApk = new File(app.getFilesDir(), "new.apk");
        server = new HttpStubServer(80);
        server.put("/fe_perf", "{\"status\":200}");
    }

    @After
    public void tearDown() {
        server.close();
    }


    /** Whether the update SDK's kitefly report of that patch step reached the report server. */
    private boolean reported(String step) {
        for (HttpStubServer.Received r : server.at("/fe_perf")) {
            // Matches by substring on the raw body, so the check depends on the report JSON having
            // no space around the colon.
            if (r.text().contains("\"step\":\"" + step + "\"")) {
                return true;
            }
        }
        return false;
    }

    private void update(String md5New) throws Exception {
        // The new APK differs from the installed one by a pair in its signing block; the patch turns one into the other.
        byte[] installed = Files.readAllBytes(new File(app.getApplicationInfo().sourceDir).toPath());
        Files.write(newApk.toPath(), installed);
        // The new APK is the installed bytes plus one extra string entry in the signing block, so
        // the patch stays small and exact.
        ApkSigningBlockEditor.writeString(newApk, 0x1234, "version 20300", false);
        ByteArrayOutputStream diff = new ByteArrayOutputStream();
        Diff.diff(installed, Files.readAllBytes(newApk.toPath()), diff);
        byte[] patch = diff.toByteArray();
        File patchFile = new File(app.getFilesDir(), "patch");
        // The patch is written to a file only so its md5 can be computed for md5Diff.
        Files.write(patchFile.toPath(), patch);
        server.put("/app.patch", "application/octet-stream", patch);
        // /app.apk serves a different APK, and any request to it shows that the full-download
        // fallback ran.
        server.put("/app.apk", "application/vnd.android.package-archive", ApkSigningBlockEditorTest.apk(false));
        VersionInfo info = new VersionInfo();
        info.isUpdated = true;
        info.currentVersion = 20300;
        info.appHttpsUrl = "http://download.example/app.apk";
        info.diffInfo = new VersionInfo.DiffInfo();
        info.diffInfo.diffHttpsUrl = "http://download.example/app.patch";
        info.diffInfo.md5Diff = FileHashUtils.fileMd5(patchFile);
        // A null argument takes the real hash of newApk, while any other value is passed through
        // unchanged.
        info.diffInfo.md5New = md5New == null ? FileHashUtils.fileMd5(newApk) : md5New;
        info.diffInfo.channel = "dualscreen";
        info.diffInfo.extraInfo = Collections.singletonMap("build", "7");
        UpdateManager manager = UpdateManager.getInstance(app);
        manager.setListener(new UpdateListener() {
            @Override
            public boolean isUpdateAvailable() {
                return true;
            }

            @Override
            public void onVersionResult(int status, VersionInfo versionInfo) {
                results.add(status);
            }

            @Override
            public void onDownloadProgress(long cur, long total) {
            }
        });
        manager.handleVersionInfo(info, "md5");
        manager.startUpdate(false, "test", true);
    }

    @Test
    public void patchIsAppliedAndTheChannelWrittenIntoTheNewApk() throws Exception {
        update(null);
        // Waits both for status 7 among the results and for the patch output file to disappear.
        Idle.until(() -> results.contains(7) && !new File(UpdateFileUtils.getPatchOutputPath(app)).exists());
        File apk = new File(UpdateFileUtils.getApkPath(app));
        ByteBuffer channel = ApkSigningBlockEditorTest.blocks(apk).get(ApkChannelWriter.CHANNEL_BLOCK_ID);
        byte[] bytes = new byte[channel.remaining()];
        channel.get(bytes);
        JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        assertEquals("dualscreen", json.getString("channel"));
        assertEquals("7", json.getString("build"));
        // An empty request list for /app.apk proves the update came from the patch alone.
        assertTrue(server.at("/app.apk").isEmpty());
        Idle.until(() -> reported("success"));
        assertTrue(reported("success"));
        ApkSigningBlockEditor.removeBlock(apk, ApkChannelWriter.CHANNEL_BLOCK_ID, false);
        // Once the channel block is removed, the file must equal newApk byte for byte. This proves
        // that the patch reproduced the target and that channel writing added only that block.
        assertArrayEquals(Files.readAllBytes(newApk.toPath()), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void patchResultWithTheWrongMd5IsReportedAndFallsBackToTheFullApk() throws Exception {
        // This fixed value is not newApk's hash, so the patched file fails the check. The test
        // waits until the full APK is requested and the "md5new" step is reported.
        update("00000000000000000000000000000000");
        Idle.until(() -> !server.at("/app.apk").isEmpty());
        assertTrue(results.contains(7));
        Idle.until(() -> reported("md5new"));
        assertTrue(reported("md5new"));
    }
}
