/*
 * These tests check how a device configuration is chosen. One uses the bundled configuration for
 * an unknown device, and another calls the private pickConfig through reflection to check its
 * order of preference.
 */
package com.sankuai.erp.device.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceConfigFactoryTest {

    private static DeviceConfigBean config(String brand, String model, String extra) {
        DeviceConfigBean bean = new DeviceConfigBean();
        bean.setBrand(brand);
        bean.setModel(model);
        bean.setExtra(extra);
        return bean;
    }

    private static DeviceConfigBean pick(List<DeviceConfigBean> configs, String brand, String model, String ota)
            throws Exception {
        // Looks the method up by name and exact parameter types, so renaming or re-typing
        // pickConfig fails at run time. invoke(null, ...) requires the method to be static.
        Method pick = DeviceConfigFactory.class.getDeclaredMethod("pickConfig", List.class, String.class,
                String.class, String.class);
        pick.setAccessible(true);
        return (DeviceConfigBean) pick.invoke(null, configs, brand, model, ota);
    }

    @Test
    public void bundledConfigGivesTheDefaultCustomerShowSerial() {
        DeviceConfigBean config = DeviceConfigFactory.getConfig("any", "any", "");
        assertEquals("ttyS", config.getCustomerShowSerial().getName());
        assertEquals(1, config.getCustomerShowSerial().getPort());
    }

    @Test
    public void picksByModelThenExtraThenBrandThenDefault() throws Exception {
        DeviceConfigBean fallback = config("", "", null);
        DeviceConfigBean byOta = config("b", "M1", "2.1");
        DeviceConfigBean byBrand = config("b", "M1", null);
        DeviceConfigBean anyBrand = config(null, "M1", null);
        DeviceConfigBean only = config("x", "M2", null);
        List<DeviceConfigBean> all = Arrays.asList(fallback, anyBrand, byBrand, byOta, only);

        // The list order doesn't decide: fallback comes first, yet the more specific matches win.
        // For brand b and model M1, ota "V2.1.3" picks the entry with extra "2.1", while "V3"
        // picks the same brand without extra. Brand c picks the null-brand M1 entry, or the empty
        // fallback when that entry is missing. An unknown model also gets the fallback.
        assertSame(only, pick(all, "other", "M2", ""));
        assertSame(byOta, pick(all, "b", "M1", "V2.1.3"));
        assertSame(byBrand, pick(all, "b", "M1", "V3"));
        assertSame(anyBrand, pick(all, "c", "M1", "V3"));
        assertSame(fallback, pick(Arrays.asList(fallback, byBrand, byOta), "c", "M1", "V3"));
        assertSame(fallback, pick(all, "b", "unknown", ""));
    }
}
