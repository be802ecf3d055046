/*
 * These tests cover the customer-display helper and the code around it. SerialPort.recordFile
 * names the file that records the bytes written to /dev/ttyS1, which lets a test read what the
 * display was sent. The other tests find the serial device through /proc/tty/drivers and check how
 * amounts are trimmed for the display.
 */
package com.sankuai.erp.device.serial.customershow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Build;

import com.sankuai.erp.device.serial.customershow.text.ContentFormatter;
import com.sankuai.erp.device.serial.driver.Device;
import com.sankuai.erp.device.serial.finder.SerialPortFinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import android_serialport_api.SerialPort;

@RunWith(RobolectricTestRunner.class)
public class CustomerShowHelperTest {

    /** Shows content until the asynchronous connect has finished and the bytes reach the port. */
    public static byte[] showWhenConnected(SerialDisplayField field, String text) throws Exception {
        // The file is deleted first, so its existence means a new write. showContent repeats every
        // 20 ms for up to 5 s because the connection is made asynchronously. If the file never
        // appears, readAllBytes throws NoSuchFileException.
        File record = SerialPort.recordFile(new File("/dev/ttyS1"));
        record.delete();
        long end = System.currentTimeMillis() + 5000;
        while (!record.exists() && System.currentTimeMillis() < end) {
            CustomerShowHelper.getInstance().showContent(field, text);
            Thread.sleep(20);
        }
        return Files.readAllBytes(record.toPath());
    }

    @Test
    public void totalPriceLightsItsLampAndShowsTheAmount() throws Exception {
        CustomerShowHelper.getInstance().init();
        byte[] sent = showWhenConnected(SerialDisplayField.TOTAL_PRICE, "12.50");
        // Compares the whole byte sequence, including the text "12.50".
        assertArrayEquals(new byte[]{0x1B, 0x73, '2', 0x1B, 0x51, 0x41, '1', '2', '.', '5', '0', 0x0D}, sent);
        CustomerShowHelper.getInstance().release();
    }

    @Test
    public void withoutAFilterTheMachinesTtySerialDriverGivesTheDevice() throws Exception {
        String[] serial = null;
        // Reads the real /proc/tty/drivers of the machine running the test and keeps the first
        // line with 5 fields whose last field is "serial" and whose device name contains "tty".
        // For example, "serial /dev/ttyS 4 64-111 serial" gives port 64 and /dev/ttyS64. If no
        // line matches, serial stays null and the next line throws.
        for (String line : Files.readAllLines(Paths.get("/proc/tty/drivers"))) {
            String[] fields = line.split(" +");
            if (serial == null && fields.length == 5 && fields[4].equals("serial") && fields[1].contains("tty")) {
                serial = fields;
            }
        }
        int port = Integer.parseInt(serial[3].split("-")[0]);
        List<Device> devices = new SerialPortFinder().findDevices(new int[]{port}, null);
        assertEquals(new File(serial[1] + port), devices.get(0).deviceFile);
    }

    @Test
    public void formatterKeepsDigitsUpToTheDisplayWidth() {
        // Keeps digits, the minus sign and the point, and counts only the digits against the
        // width. "1234567.89" has 9 digits, so with width 8 it becomes "1234567.8". An input with
        // no digits, or a null input, gives null.
        assertEquals("12.50", ContentFormatter.format("¥12.50", 8));
        assertEquals("-3.00", ContentFormatter.format("-3.00元", 8));
        assertEquals("1234567.8", ContentFormatter.format("1234567.89", 8));
        assertNull(ContentFormatter.format("无", 8));
        assertNull(ContentFormatter.format(null, 8));
    }
}
