/*
 * Builds the serial-port configuration for this device once and caches it for the whole process.
 * It first reads a mainboard config file and parses its JSON into a SaBaoDeviceConfigBean. The
 * first weight entry and the first customer-show entry are each turned into a
 * DeviceConfigBean.Serial. If the file gives nothing, it parses a bundled JSON asset list instead
 * and picks one entry by model, then extra, then brand. Exceptions are logged and give a null
 * result, and a null result is not cached.
 */
package com.sankuai.erp.device.serial;

import com.google.gson.reflect.TypeToken;
import com.google.gson.Gson;
import com.sankuai.erp.device.log.Logger;
import com.sankuai.erp.device.util.AssetReader;
import com.sankuai.erp.device.util.CommonUtils;
import com.sankuai.erp.device.util.SystemInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class DeviceConfigFactory {

    private static final String TAG = "DeviceConfigFactory";

    /**
     * Volatile so the double-checked lock in getConfig publishes the fully built object to other
     * threads.
     */
    private static volatile DeviceConfigBean cachedConfig;

    /**
     * The arguments only matter on the call that fills the cache, and later calls get that first
     * result whatever they pass. A null result leaves the cache empty, so the next call tries
     * again.
     */
    public static DeviceConfigBean getConfig(String brand, String model, String ota) {
        if (cachedConfig == null) {
            synchronized (DeviceConfigFactory.class) {
                if (cachedConfig == null) {
                    cachedConfig = createConfig(brand, model, ota);
                }
            }
        }

        return cachedConfig;
    }

    private static DeviceConfigBean createConfig(String brand, String model, String ota) {
        DeviceConfigBean config = null;

        try {
            // If this throws, config stays null and the asset list is not tried.
            config = loadSabaoConfig(brand, model, ota);
            if (config == null) {
                Logger.info(TAG, "Not Sabao's config");
                config = loadDefaultConfig(brand, model, ota);
                // Returning inside the try means an exception from the asset path is also caught
                // and logged.
                return config;
            }
        } catch (Exception e) {
            Logger.error(TAG, "getConfig() -> ", e);
        }

        return config;
    }

    private static DeviceConfigBean loadSabaoConfig(String brand, String model, String ota) {
        String configStr = readMainboardConfig();
        // An absent file gives an empty string and a read error gives null, and both fall back to
        // the asset list.
        if (CommonUtils.isEmpty(configStr)) {
            return null;
        }

        Logger.info(TAG, "getSabaoDeviceConfigFromFile -> " + configStr);
        SaBaoDeviceConfigBean saBaoDeviceConfigBean = new Gson()
                .fromJson(configStr, SaBaoDeviceConfigBean.class);
        return toDeviceConfig(saBaoDeviceConfigBean, brand, model, ota);
    }

    private static DeviceConfigBean toDeviceConfig(
            SaBaoDeviceConfigBean saBaoDeviceConfigBean, String brand, String model, String ota) {
        if (saBaoDeviceConfigBean == null) {
            return null;
        }

        DeviceConfigBean deviceConfigBean = new DeviceConfigBean();
        deviceConfigBean.setModel(model);
        deviceConfigBean.setBrand(brand);
        // The ota string is stored as the extra field, the same field pickConfig matches against.
        deviceConfigBean.setExtra(ota);

        deviceConfigBean.setWeightSerial(
                parseSerial(saBaoDeviceConfigBean.getSerialWeight()));
        deviceConfigBean.setCustomerShowSerial(
                parseSerial(saBaoDeviceConfigBean.getSerialCustomerShow()));

        return deviceConfigBean;
    }

    private static DeviceConfigBean.Serial parseSerial(List<SaBaoDeviceConfigBean.SerialBean> serials) {
        if (serials == null || serials.isEmpty()) {
            return null;
        }

        // Only the first entry is used, and it must have support exactly equal to 1.
        SaBaoDeviceConfigBean.SerialBean serialBean = serials.get(0);
        if (serialBean == null || serialBean.getSupport() != 1) {
            return null;
        }

        String[] serialPort = splitPortName(serialBean.getSerialPort());
        if (serialPort == null) {
            return null;
        }

        try {
            // For "ttyS1" the split is ["ttyS", "1"], giving the name "ttyS" and port 1. Digits
            // too large for an int make parseInt throw, which is logged and gives null.
            int port = Integer.parseInt(serialPort[1]);
            return new DeviceConfigBean.Serial(serialPort[0], port, serialBean.getBaudRate());
        } catch (Exception e) {
            Logger.error(TAG, "parseInt is Exception", e);
        }

        return null;
    }

    // 将端口名拆分为非数字部分的长度对应的前缀和其后的端口号，例如 ttyS1 -> [ttyS, 1]
    private static String[] splitPortName(String portString) {
        // The prefix runs to the last non-digit, so digits inside it stay in the prefix and a name
        // that ends in a letter has no port number.
        String[] spliceString;
        if (CommonUtils.isEmpty(portString)) {
            return null;
        }

        spliceString = new String[2];
        // Ends as one past the index of the last non-digit. For "ttyS1" the last non-digit 'S' is
        // at index 3, so countInt is 4. For "123" it stays 0, giving an empty prefix and port
        // "123".
        int countInt = 0;
        for (int i = 0; i < portString.length(); i++) {
            char ch = portString.charAt(i);
            if (ch < 48 || ch > 57) {
                countInt = i + 1;
            }
        }

        // A name that does not end in digits has no port number, so it is rejected.
        if (countInt >= portString.length()) {
            return null;
        }

        spliceString[0] = portString.substring(0, countInt);
        spliceString[1] = portString.substring(countInt);

        return spliceString;
    }

    private static String readMainboardConfig() {
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        String readline;
        StringBuilder sb = new StringBuilder();

        try {
            File fl = new File("/mnt/private/config/mainboardport.config");
            // Lines are joined without separators, which is harmless for JSON.
            if (fl.isFile() && fl.exists()) {
                fis = new FileInputStream(fl);
                isr = new InputStreamReader(fis);
                br = new BufferedReader(isr);
                while ((readline = br.readLine()) != null) {
                    sb.append(readline);
                }
            }

            // Returns an empty string when the file does not exist.
            return sb.toString();
        } catch (Exception e) {
            Logger.warn(TAG, "getSaobaDeviceConfigStr() -> 读取设备信息失败", e);
        } finally {
            CommonUtils.closeQuietly(br);
            CommonUtils.closeQuietly(isr);
            CommonUtils.closeQuietly(fis);
        }

        return null;
    }

    private static DeviceConfigBean loadDefaultConfig(String brand, String model, String ota) {
        // Needs the Android context from SystemInfo to have been set before this runs.
        String configStr = AssetReader.readAsset(SystemInfo.getAndroidContext(), "SerialConfig.json");
        List<DeviceConfigBean> configBeans = new Gson()
                .fromJson(configStr, new TypeToken<List<DeviceConfigBean>>() {
                }.getType());
        if (configBeans == null || configBeans.isEmpty()) {
            return null;
        }

        return pickConfig(configBeans, brand, model, ota);
    }

    // 优先按型号匹配；同型号有多条时依次按 extra、品牌、通用项选择，都不满足则使用品牌与型号均为空的默认配置
    private static DeviceConfigBean pickConfig(List<DeviceConfigBean> configBeans, String brand, String model, String ota) {
        DeviceConfigBean aimConfig = null;
        DeviceConfigBean defaultConfig = null;
        List<DeviceConfigBean> modelConfigs = new ArrayList<>();
        for (DeviceConfigBean config : configBeans) {
            // Matched entries are collected so a single match can be returned directly and several
            // can be narrowed below.
            if (CommonUtils.objectsEqual(config.getModel(), model)) {
                modelConfigs.add(config);
            }

            if (CommonUtils.isEmpty(config.getBrand()) && CommonUtils.isEmpty(config.getModel())) {
                // If several entries have neither brand nor model, the last one in the list wins.
                defaultConfig = config;
            }
        }

        if (modelConfigs.size() == 0) {
            aimConfig = defaultConfig;
        } else if (modelConfigs.size() == 1) {
            // A single model match is returned without checking its brand or extra.
            aimConfig = modelConfigs.get(0);
        } else {
            for (DeviceConfigBean config : modelConfigs) {
                if (config.getExtra() != null && ota != null) {
                    // The extra only has to be a substring of ota. For example, ota "V2_build7"
                    // matches an entry whose extra is "V2".
                    if (ota.contains(config.getExtra())) {
                        return config;
                    }
                }
            }

            for (DeviceConfigBean config : modelConfigs) {
                // Only entries without an extra are compared by brand.
                if (config.getExtra() == null && CommonUtils.objectsEqual(brand, config.getBrand())) {
                    return config;
                }
            }

            for (DeviceConfigBean config : modelConfigs) {
                // A model-only entry, with no extra and no brand, is the last fallback before the
                // default.
                if (config.getExtra() == null && config.getBrand() == null) {
                    return config;
                }
            }

            aimConfig = defaultConfig;
        }

        return aimConfig;
    }

}
