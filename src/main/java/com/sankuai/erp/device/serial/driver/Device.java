/*
 * Plain holder for a serial device; DriverFactory opens its deviceFile.
 */
package com.sankuai.erp.device.serial.driver;

import java.io.File;

/**
 * 串口设备
 */
public class Device {
    public String name;
    public String id;
    public File deviceFile;
}
