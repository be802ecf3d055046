/*
 * Checks that ConfigInfoReceiver handles code 6000 by storing poiId and tenantId in ScreenPrefs
 * and setting the QR flag on the ConfigState singleton. The flag comes from versionCode: 2040000
 * turns it on and 2039999 turns it off. A malformed body and any other code leave both the flag
 * and the stored ids as they were.
 */
package com.sankuai.erp.dual.screen.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sankuai.erp.dual.screen.prefs.ScreenPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigInfoReceiverTest {

    @Test
    public void posConfigSetsQrFlagByVersionAndSavesIds() {
        ConfigInfoReceiver receiver = new ConfigInfoReceiver();
        // versionCode 2040000 is enough to turn the QR flag on.
        receiver.doAction(6000, "{\"versionCode\":2040000,\"poiId\":11,\"tenantId\":22,\"tenantNo\":33}");
        assertTrue(ConfigState.getInstance().isCodeShowSupported());
        assertEquals(11, ScreenPrefs.getPoiId());
        assertEquals(22, ScreenPrefs.getTenantId());

        // One version lower turns the flag off again, while the ids are still saved.
        receiver.doAction(6000, "{\"versionCode\":2039999,\"poiId\":12,\"tenantId\":23,\"tenantNo\":34}");
        assertFalse(ConfigState.getInstance().isCodeShowSupported());
        assertEquals(12, ScreenPrefs.getPoiId());

        // A malformed message is logged and changes nothing; other codes are not config.
        receiver.doAction(6000, "{\"versionCode\":\"x\"");
        receiver.doAction(7000, "{\"versionCode\":2040000,\"poiId\":99}");
        // The flag remains off and poiId remains 12, so neither the unparseable 6000 message nor
        // the 7000 message changed any state.
        assertFalse(ConfigState.getInstance().isCodeShowSupported());
        assertEquals(12, ScreenPrefs.getPoiId());
        assertEquals(23, ScreenPrefs.getTenantId());
    }
}
