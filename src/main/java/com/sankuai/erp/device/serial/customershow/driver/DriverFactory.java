/*
 * Picks a customer-display driver for the current device by looking up the device config from
 * brand, model and Build.DISPLAY. When there is no config or no customer-display serial entry, it
 * returns a driver that only writes log lines. Otherwise it returns a serial driver that holds one
 * SerialPort, shared by its three synchronized methods. connect must succeed before show does
 * anything; until then show only logs a warning. Each show writes the field's lamp command, then
 * the encoded text, then flushes.
 */
package com.sankuai.erp.device.serial.customershow.driver;

import android.os.Build;

import com.sankuai.erp.device.log.Logger;
import com.sankuai.erp.device.serial.DeviceConfigBean;
import com.sankuai.erp.device.serial.DeviceConfigFactory;
import com.sankuai.erp.device.serial.customershow.CustomerShowCommands;
import com.sankuai.erp.device.serial.customershow.SerialDisplayField;
import com.sankuai.erp.device.serial.driver.Device;
import com.sankuai.erp.device.serial.finder.SerialPortFinder;

import android_serialport_api.SerialPort;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * 按设备配置创建客显驱动；没有客显串口配置时返回只记日志的驱动
 */
public class DriverFactory {

    private static final String TAG = "DriverFactory";

    public static CustomerShowDriver createDriver(String brand, String model) {
        DeviceConfigBean config = DeviceConfigFactory.getConfig(brand, model, Build.DISPLAY);
        if (config == null || config.getCustomerShowSerial() == null) {
            Logger.warning(TAG, "No customer show serial for " + brand + " " + model);
            return new LogDriver();
        }
        return new SerialDriver(config.getCustomerShowSerial());
    }

    private static class LogDriver implements CustomerShowDriver {

        @Override
        public void connect() {
            Logger.info(TAG, "connect: no customer show");
        }

        @Override
        public void disconnect() {
            Logger.info(TAG, "disconnect: no customer show");
        }

        @Override
        public void show(SerialDisplayField field, String text) {
            Logger.info(TAG, "show " + field + ": " + text);
        }
    }

    private static class SerialDriver implements CustomerShowDriver {

        private final DeviceConfigBean.Serial serial;
        private SerialPort port;

        SerialDriver(DeviceConfigBean.Serial serial) {
            this.serial = serial;
        }

        @Override
        public synchronized void connect() {
            // Only the configured port number and name are searched, and the first device found is
            // opened.
            List<Device> devices = new SerialPortFinder().findDevices(new int[]{serial.getPort()}, serial.getName());
            if (devices.isEmpty()) {
                Logger.warning(TAG, "No device for " + serial.getName() + serial.getPort());
                return;
            }
            try {
                // The flags argument is 0; on IOException the port field keeps its previous value
                // (null on a first connect), so show keeps reporting the port as not open.
                port = new SerialPort(devices.get(0).deviceFile, serial.getBaudRate(), 0);
            } catch (IOException e) {
                Logger.error(TAG, "connect", e);
            }
        }

        @Override
        public synchronized void disconnect() {
            // Nulling the field after close lets a later show detect the closed port and makes a
            // second disconnect do nothing.
            if (port != null) {
                port.close();
                port = null;
            }
        }

        @Override
        public synchronized void show(SerialDisplayField field, String text) {
            if (port == null) {
                Logger.warning(TAG, "Serial port is not open");
                return;
            }
            try {
                OutputStream out = port.getOutputStream();
                // The field's lamp command goes out before the text, and both are sent in the same
                // flush.
                out.write(CustomerShowCommands.buildCharCommand(field.getLamp()));
                out.write(CustomerShowCommands.encodeText(text));
                out.flush();
            } catch (IOException e) {
                Logger.error(TAG, "show", e);
            }
        }
    }
}
