/*
 * Holds one device's configuration: brand, model, two free-text fields (extra and content), and
 * two serial settings, one for weight and one for the customer display. Keep stops code shrinking
 * from removing or renaming these members, so reflection-based population still works.
 */
package com.sankuai.erp.device.serial;

import android.support.annotation.Keep;

/**
 * Json中的配置文件的bean.
 */
@Keep
public class DeviceConfigBean {
    private String brand;
    private String model;
    private String extra;
    private String content;
    /**
     * Both Serial fields stay null until their setters run, so callers must check for null before
     * reading a port or baud rate.
     */
    private Serial weightSerial;
    private Serial customerShowSerial;

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Serial getWeightSerial() {
        return weightSerial;
    }

    public void setWeightSerial(Serial weightSerial) {
        this.weightSerial = weightSerial;
    }

    public Serial getCustomerShowSerial() {
        return customerShowSerial;
    }

    public void setCustomerShowSerial(Serial customerShowSerial) {
        this.customerShowSerial = customerShowSerial;
    }

    /**
     * Serial settings for one device: a port name, a numeric port and a baud rate. There is only
     * the three-argument constructor and no no-argument one, so tools that need a default
     * constructor cannot create it that way.
     */
    @Keep
    public static class Serial {
        private String name;
        private int port;
        private int baudRate;

        public Serial(String name, int port, int baudRate) {
            this.name = name;
            this.port = port;
            this.baudRate = baudRate;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public int getBaudRate() {
            return baudRate;
        }

        public void setBaudRate(int baudRate) {
            this.baudRate = baudRate;
        }
    }
}
