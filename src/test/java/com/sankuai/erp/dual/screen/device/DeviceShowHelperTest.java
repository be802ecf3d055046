/*
 * Tests that drive the pole display through DeviceShowHelper.doAction and read back the bytes
 * recorded for writes to /dev/ttyS1. lastShown parses the last show command from that record into
 * a "lamp:text" string. doActionWhenConnected and show both delete the record first, so a value
 * read afterwards comes only from the action just sent. The record file and the CustomerShowHelper
 * singleton are shared across tests, and release() frees the singleton after each one. The last
 * test checks the amount formatting that DevicesShowImpl.format applies on its own.
 */
package com.sankuai.erp.dual.screen.device;

import static org.junit.Assert.assertEquals;

import com.sankuai.erp.device.serial.customershow.CustomerShowHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import android_serialport_api.SerialPort;

@RunWith(RobolectricTestRunner.class)
public class DeviceShowHelperTest {

    /**
     * Serial writes to /dev/ttyS1 are appended to this file; every helper here reads it or deletes
     * it.
     */
    private static final File RECORD = SerialPort.recordFile(new File("/dev/ttyS1"));

    /** The lamp and the text of the last show command written to the pole display, e.g. "2:12.50". */
    public static String lastShown() throws Exception {
        // No file means nothing has been written since the last delete, so callers get "" rather
        // than an exception.
        if (!RECORD.exists()) {
            return "";
        }
        byte[] show = Files.readAllBytes(RECORD.toPath());
        int lamp = -1;
        // Scans every position and keeps the last match of the two-byte marker, so only the newest
        // command counts; the bound i + 2 < length guarantees the lamp byte after the marker
        // exists.
        for (int i = 0; i + 2 < show.length; i++) {
            if (show[i] == 0x1B && show[i + 1] == 0x73) {
                lamp = i;
            }
        }
        // The lamp byte sits two bytes after the marker, and the text runs from six bytes after it
        // up to, but not including, the final byte; e.g. a marker at 0 in a 14-byte record gives
        // text bytes 6 to 12, a length of 14 - 0 - 7 = 7.
        return (char) show[lamp + 2] + ":" + new String(show, lamp + 6, show.length - lamp - 7, StandardCharsets.US_ASCII);
    }

    /** Sends the code until the pole display's asynchronous connect is done and something is written. */
    public static void doActionWhenConnected(DeviceShowHelper helper, int code, String data) throws Exception {
        // Deleting first makes the file's reappearance the signal that this helper wrote
        // something.
        RECORD.delete();
        long end = System.currentTimeMillis() + 5000;
        // Resends every 20 ms for up to 5 s, because sends made before the connect finishes
        // produce no write.
        while (!RECORD.exists() && System.currentTimeMillis() < end) {
            helper.doAction(code, data);
            Thread.sleep(20);
        }
    }

    private static String order(String receivable) {
        // A minimal order with one item whose bottom.centerText carries the amount that the pole
        // display shows.
        return "{\"order\":{\"items\":[{\"name\":\"面\"}],\"bottom\":{\"centerText\":\"" + receivable + "\"}}}";
    }

    private String show(DeviceShowHelper helper, int code, String data) throws Exception {
        // Because the record is cleared, each expected value must come from a write made by this
        // one call.
        RECORD.delete();
        helper.doAction(code, data);
        return lastShown();
    }

    @After
    public void release() {
        // Frees the shared pole display after each test so the next test's helper connects afresh.
        CustomerShowHelper.getInstance().release();
    }

    @Test
    public void codesDriveThePoleDisplay() throws Exception {
        DeviceShowHelper helper = new DeviceShowHelper(RuntimeEnvironment.getApplication());
        // The first send goes through the retry loop; "¥12.5" reaches the display as "12.50",
        // without the sign and padded to two decimals.
        doActionWhenConnected(helper, 2000, order("¥12.5"));
        assertEquals("2:12.50", lastShown());

        assertEquals("2:8.00", show(helper, 3000, order("8")));
        // Code 1000 with null data still writes, repeating the last total "8.00".
        assertEquals("2:8.00", show(helper, 1000, null));
        assertEquals("2:8.00", show(helper, 9100, "{\"url\":\"http://pay.example/q\"}"));
        // Paid 20 with change 7.5: the display switches to lamp 4 and shows the change as 7.50.
        assertEquals("4:7.50", show(helper, 1500, "{\"gathering\":\"20\",\"oddChange\":\"7.5\"}"));
        // With zero change the display shows the amount paid, 20.00, on lamp 3.
        assertEquals("3:20.00", show(helper, 1500, "{\"gathering\":\"20\",\"oddChange\":\"0\"}"));
        // A gathering amount that is not a number falls back to 0.00 on lamp 2.
        assertEquals("2:0.00", show(helper, 1500, "{\"gathering\":\"twenty\"}"));
        assertEquals("2:9.90", show(helper, 8000, order("9.9")));
        assertEquals("2:0.00", show(helper, 4000, "{}"));
    }

    @Test
    public void formatPadsToTwoDecimals() {
        // format pads to two decimals but keeps a leading "¥", leaves three decimals as they are,
        // and turns null or non-numeric text into "0.00".
        assertEquals("5.50", DevicesShowImpl.format("5.5"));
        assertEquals("5.00", DevicesShowImpl.format("5."));
        assertEquals("¥5.00", DevicesShowImpl.format("¥5"));
        assertEquals("12.345", DevicesShowImpl.format("12.345"));
        assertEquals("0.00", DevicesShowImpl.format("免单"));
        assertEquals("0.00", DevicesShowImpl.format(null));
    }
}
