/*
 * Holds a list of device specs (model, brand, width, height) that are read only through getters.
 */
package com.sankuai.erp.dual.screen.ui;

import android.support.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

@Keep
public class DeviceConfig {

    /**
     * Starts as an empty list, so getConfigs is non-null unless setConfigs is passed null.
     */
    private List<DeviceSpec> configs = new ArrayList<>();

    public List<DeviceSpec> getConfigs() {
        return configs;
    }

    public void setConfigs(List<DeviceSpec> configs) {
        this.configs = configs;
    }

    /**
     * Inner non-static class; no shown code sets its fields.
     */
    public class DeviceSpec {
        private String model;
        private String brand;
        private int width;
        private int height;

        public String getModel() {
            return model;
        }


        public String getBrand() {
            return brand;
        }


        public int getWidth() {
            return width;
        }


        public int getHeight() {
            return height;
        }

    }

}
