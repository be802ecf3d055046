/*
 * Contract for customer-display drivers: connect first, then show text for a field, then
 * disconnect; DriverFactory supplies the implementations.
 */
package com.sankuai.erp.device.serial.customershow.driver;

import com.sankuai.erp.device.serial.customershow.SerialDisplayField;

/**
 * 客显驱动
 */
public interface CustomerShowDriver {

    void connect();

    void disconnect();

    void show(SerialDisplayField field, String text);
}
