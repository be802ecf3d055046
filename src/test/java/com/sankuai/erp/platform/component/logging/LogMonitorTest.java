/*
 * Checks, through the Robolectric application, that Logger writes lines into numbered rolling
 * files under the app's logs/RuntimeLog directory. It also checks that Logger moves on to the next
 * file once the current one reaches its size limit, drops debug lines and prints a throwable that
 * is logged on its own. Every check polls the file through readWhenPresent instead of reading it
 * once, so the test never assumes a write has finished when the log call returns.
 */
package com.sankuai.erp.platform.component.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.sankuai.erp.dual.screen.DualScreenApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LogMonitorTest {

    /**
     * Polls every 20 ms for up to 5 seconds until the file exists and its UTF-8 text contains
     * expected, then returns the whole text. On timeout it returns an empty string, so the
     * caller's contains or indexOf check fails instead of this helper throwing.
     */
    private static String readWhenPresent(File file, String expected) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            if (file.exists()) {
                String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                if (text.contains(expected)) {
                    return text;
                }
            }
            Thread.sleep(20);
        }
        return "";
    }

    @Test
    public void loggedLineLandsInRollingFileAndRollsAtSizeLimit() throws Exception {
        DualScreenApplication app = (DualScreenApplication) RuntimeEnvironment.getApplication();
        File dir = new File(app.getFilesDir(), "logs/RuntimeLog");
        File first = new File(dir, "0_erp_dualscreen_log.txt");

        Logger.info("Test", "first line");
        // The written line puts a [--] marker before the tag, then " : " and the message.
        assertTrue(readWhenPresent(first, "first line").contains("[--]Test : first line"));

        // Fill file 0 past 5 MB: the next line still goes there, then the index rolls to file 1.
        try (RandomAccessFile raf = new RandomAccessFile(first, "rw")) {
            // Sets file 0 to exactly 5 * 1024 * 1024 = 5242880 bytes, which puts it at the limit
            // without writing real log lines.
            raf.setLength(5 * 1024 * 1024);
        }
        Logger.warn("Test", "crossing line");
        // The result is ignored; this only waits until the crossing line is in file 0, so the next
        // line is logged after the roll.
        readWhenPresent(first, "crossing line");
        Logger.error("Test", "second file line");
        File second = new File(dir, "1_erp_dualscreen_log.txt");
        assertTrue(readWhenPresent(second, "second file line").contains("second file line"));
        // Debug is below the printer's level and is not written.
        Logger.debug("Test", "not written");
        Logger.info("Test", "last");
        // Waiting for "last" first means an earlier debug line would already be in the file had it
        // been written, so its absence is meaningful.
        assertEquals(-1, readWhenPresent(second, "last").indexOf("not written"));

        // An error logged with only its throwable still prints the exception.
        Logger.error(new IllegalStateException("lost printer"));
        assertTrue(readWhenPresent(second, "lost printer").contains("java.lang.IllegalStateException: lost printer"));
    }
}
