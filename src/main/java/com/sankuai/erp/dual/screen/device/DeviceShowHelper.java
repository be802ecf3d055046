/*
 * Sets up the serial customer display for a push handler and passes each push to a DevicesShowImpl
 * built on the shared CustomerShowHelper instance. Construction starts the dual-screen manager in
 * customer-show mode and then the serial helper. release shuts them down in the opposite order.
 */
package com.sankuai.erp.dual.screen.device;

import android.content.Context;

import com.DualScreenManager;
import com.google.gson.Gson;
import com.sankuai.erp.device.serial.customershow.CustomerShowHelper;
import com.sankuai.erp.platform.component.logging.Logger;
import com.sankuai.screen.action.ActionHandler;

/**
 * 客显帮助类，将推送数据交给串口客显展示
 */
public class DeviceShowHelper implements ActionHandler {

    private DevicesShow devicesShow;
    private Gson gson;

    public DeviceShowHelper(Context context) {
        Logger.info("DeviceShowHelper", "DeviceShowHelper 初始化");
        DualScreenManager.init(context, DualScreenManager.ScreenMode.CUSTOMER_SHOW);
        CustomerShowHelper.getInstance().init();
        gson = new Gson();
        devicesShow = new DevicesShowImpl(CustomerShowHelper.getInstance(), gson);
    }

    @Override
    public void doAction(int codes, String datas) {
        Logger.info("DeviceShowHelper", "客显帮助类，codes = " + codes + ",datas = " + datas);
        // Every push is passed on unfiltered; DevicesShowImpl decides which codes change the
        // display.
        devicesShow.doAction(codes, datas);
    }

    public void release() {
        CustomerShowHelper.getInstance().release();
        DualScreenManager.release();
    }
}
