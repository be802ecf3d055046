/*
 * Drives the installed default uncaught-exception handler with synthetic crashes while watching
 * the crash-log endpoint and files in the app's files directory. A 500 reply must leave the saved
 * crash_report file in place. A later successful upload sends the report as JSON and removes the
 * file. An OutOfMemoryError cause writes an out_of_memory file.
 */
package com.dianping.crashreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

import stub.HttpStubServer;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    /**
     * Polls every 20 ms until the condition holds or 10 seconds pass. It returns in either case,
     * so callers assert afterwards.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    private static void crash(Throwable e) {
        // The handler SdkInitializer installed at the app's start.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(), e);
    }

    @Test
    public void crashIsSavedUploadedWholeAndDeletedKeptWhenTheUploadFails() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final File saved = new File(app.getFilesDir(), "crash_report");
        try (HttpStubServer server = new HttpStubServer(80)) {
            // The first upload gets status 500 with an empty body, so the saved report must
            // survive it.
            server.put("/broker-service/crashlog", 500, "text/plain", new byte[0]);
            crash(new IllegalStateException("first"));
            waitFor(() -> !server.at("/broker-service/crashlog").isEmpty());
            // A short pause after the request arrives lets the handler finish its failure path
            // before the file is checked.
            Thread.sleep(200);
            assertTrue(saved.exists());

            server.put("/broker-service/crashlog", "{}");
            crash(new IllegalStateException("boom"));
            // Waits both for the second request and for the file to disappear, because deletion
            // can trail the upload.
            waitFor(() -> server.at("/broker-service/crashlog").size() == 2 && !saved.exists());
            assertFalse(saved.exists());
            JSONObject report = new JSONObject(server.at("/broker-service/crashlog").get(1).text());
            assertEquals("THROWABLE", report.getString("category"));
            assertEquals("80", report.getString("appId"));
            assertTrue(report.getString("reason").contains("IllegalStateException: boom"));
            assertTrue(report.getString("crashContent").contains("at com.dianping.crashreport.CrashReportTest"));
            // The thread field is the name of the thread handed to the handler, here the main
            // looper's thread.
            assertEquals(Looper.getMainLooper().getThread().getName(), report.getString("thread"));
            assertTrue(report.has("poiId"));

            // An OutOfMemoryError wrapped as a cause still counts. The file is checked with no
            // wait, so the test relies on it being written during the handler call.
            crash(new RuntimeException(new OutOfMemoryError("full")));
            assertTrue(new File(app.getFilesDir(), "out_of_memory").exists());
        }
        // Drains any main-looper work the crashes posted before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
