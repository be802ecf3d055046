package com.sankuai.erp.device.serial.customershow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Build;

import com.sankuai.erp.device.serial.customershow.text.ContentFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import android_serialport_api.SerialPort;

@RunWith(RobolectricTestRunner.class)
public class CustomerShowHelperTest {

    /** Shows content until the asynchronous connect has finished and the bytes reach the port. */
    public static byte[] showWhenConnected(SerialDisplayField field, String text) throws Exception {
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
        assertArrayEquals(new byte[]{0x1B, 0x73, '2', 0x1B, 0x51, 0x41, '1', '2', '.', '5', '0', 0x0D}, sent);
        CustomerShowHelper.getInstance().release();
    }

    @Test
    public void formatterKeepsDigitsUpToTheDisplayWidth() {
        assertEquals("12.50", ContentFormatter.format("¥12.50", 8));
        assertEquals("-3.00", ContentFormatter.format("-3.00元", 8));
        assertEquals("1234567.8", ContentFormatter.format("1234567.89", 8));
        assertNull(ContentFormatter.format("无", 8));
        assertNull(ContentFormatter.format(null, 8));
    }
}
