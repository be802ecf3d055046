/*
 * Handles only push code 6000. It parses the POS configuration, records in ConfigState whether the
 * POS version supports showing the payment code, and stores the poi and tenant ids in ScreenPrefs.
 * Any exception, from parsing or from the prefs writes, is logged and dropped, so a failure part
 * way leaves the earlier steps in effect.
 */
package com.sankuai.erp.dual.screen.handler;

import com.google.gson.Gson;
import com.sankuai.erp.dual.screen.prefs.ScreenPrefs;
import com.sankuai.erp.dualscreen.entity.POSConfigTO;
import com.sankuai.erp.platform.component.logging.Logger;
import com.sankuai.screen.action.ActionHandler;

/**
 * 接收 POS 配置信息并保存
 */
public class ConfigInfoReceiver implements ActionHandler {
    private Gson gson;

    public ConfigInfoReceiver() {
        this.gson = new Gson();
    }

    @Override
    public void doAction(int codes, String datas) {
        try {
            // POS 配置信息
            if (codes == 6000) {
                POSConfigTO posConfigTo = gson.fromJson(datas, POSConfigTO.class);
                if (posConfigTo == null) {
                    Logger.error("ConfigInfoReceiver", "[doAction] posConfigTo == null");
                    return;
                }
                // 匹配版本是否符合需求
                if (posConfigTo.getVersionCode() >= 2040000) {
                    // The check is inclusive: version 2040000 sets true and 2039999 sets false.
                    // ShowPresentationHelper reads the flag on each later push.
                    ConfigState.getInstance().setCodeShowSupported(true);
                } else {
                    ConfigState.getInstance().setCodeShowSupported(false);
                }

                // poiId tenantId tenantNo 保存
                ScreenPrefs.setPoiId(posConfigTo.getPoiId());
                ScreenPrefs.setTenantId(posConfigTo.getTenantId());
                ScreenPrefs.setTenantNo(posConfigTo.getTenantNo());
            }
        } catch (Exception e) {
            Logger.error("ConfigInfoReceiver", "[doAction] " + e, e);
        }
    }
}
