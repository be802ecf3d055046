/*
 * Background service that takes numbered actions from DualScreenChannel and routes them to the
 * display helpers. onCreate stops early when overlay permission is missing; otherwise it registers
 * the codes, becomes the channel's listener and queues three handler messages: send code 1000
 * through the channel, refresh config hourly and report a page view hourly. doAction hands each
 * code to secondScreenController, then to ConfigInfoReceiver or screenPresenter, and re-arms the
 * delayed code-1000 message. mLastCode keeps the last code given to screenPresenter, so an empty
 * order after 4000 or 5000 can be skipped.
 */
package com.sankuai.erp.dual.screen.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;

import com.google.gson.Gson;
import com.meituan.android.common.statistics.StatisticsFacade;
import com.meituan.android.common.statistics.util.DeviceUtils;
import com.sankuai.erp.dual.screen.config.ConfigUpdater;
import com.sankuai.erp.dual.screen.device.DeviceShowHelper;
import com.sankuai.erp.dual.screen.handler.ConfigInfoReceiver;
import com.sankuai.erp.dual.screen.handler.ShowPresentationHelper;
import com.sankuai.erp.dualscreen.entity.OrderVip;
import com.sankuai.erp.platform.component.logging.Logger;
import com.sankuai.erp.platform.util.CollectionUtils;
import com.sankuai.screen.channel.ActionListener;
import com.sankuai.screen.channel.DualScreenChannel;

import java.lang.ref.WeakReference;

public class DualScreenService extends Service implements ActionListener {

    ShowPresentationHelper screenPresenter;
    /**
     * These are handed to the channel's registerCodes before this service becomes its listener;
     * doAction treats 1500 and 6000 apart from the rest.
     */
    int[] codes = {1000, 2000, 3000, 4000, 5000, 6000, 7000, 8000, 9000, 9100, 1500};
    DeviceShowHelper secondScreenController;



    ServiceHandler uiHandler;

    private static final String TAG = DualScreenService.class.getSimpleName();

    /**
     * Starts at 0 and changes only when a code reaches screenPresenter.
     */
    private int mLastCode;



    private void reportStatistics() {
        String readKey = DeviceUtils.generateKey(this);
        StatisticsFacade.getSessionData().logPageView(readKey, getClass().getName(), null);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        Logger.info(TAG, "[onCreate]");

        // Without permission nothing below runs, so screenPresenter, uiHandler and
        // secondScreenController stay null.
        if (!checkOverlayPermission()) return;

        screenPresenter = new ShowPresentationHelper(this);
        DualScreenChannel.INSTANCE.registerCodes(codes);
        DualScreenChannel.INSTANCE.setListener(this);

        uiHandler = new ServiceHandler(this);

        //启动显示主界面
        uiHandler.sendEmptyMessage(1);
        // Messages 2 and 3 reschedule themselves each hour in ServiceHandler, so one send starts
        // each repeating job.
        uiHandler.sendEmptyMessage(2);
        uiHandler.sendEmptyMessage(3);
        secondScreenController = new DeviceShowHelper(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void doAction(int code, String datas) {
        Logger.info(TAG, "code = " + code + ",\n[doAction] datas" + datas);
        Logger.info(TAG, "[doAction] mLastCode:" + mLastCode);

        if (!checkOverlayPermission()) return;

        // Every code reaches secondScreenController first, including 1500, 6000 and the skipped
        // ones.
        secondScreenController.doAction(code, datas);
        // Code 1500 stops here. Short-circuiting means datas is parsed as OrderVip only when the
        // previous code was 4000 or 5000 and this one is 2000 or 3000. For example, mLastCode 4000
        // and code 2000 with an empty item list shows nothing and leaves mLastCode at 4000.
        if (code == 1500) {
        } else {

            // 上一次为4000/5000、本次为2000/3000时，根据订单商品列表决定是否跳过
            if (!((mLastCode == 4000 || mLastCode == 5000)
                    && (code == 2000 || code == 3000)
                    && (CollectionUtils.isEmpty(new Gson().fromJson(datas, OrderVip.class)
                    .order.getItems())))) {

                // Code 6000 updates the config and leaves mLastCode and any pending message 1 as
                // they were.
                if (code == 6000) {
                    new ConfigInfoReceiver().doAction(code, datas);
                    ConfigUpdater.update();
                } else {
                    screenPresenter.doAction(code, datas);
                    // Drops any earlier pending message 1, so only the timer for the newest code
                    // stays live.
                    uiHandler.removeMessages(1);
                    if (code != 1000) {
                        // 300000 ms is five minutes; code 1000 itself arms no timer.
                        uiHandler.sendEmptyMessageDelayed(1, 300000);
                    }

                    if (code == 4000 || code == 5000) {
                        // 4000 and 5000 also get a 5-second message 1, so code 1000 is sent after
                        // 5 s and again after 5 min unless another code comes first.
                        uiHandler.sendEmptyMessageDelayed(1, 5000);
                    }
                    mLastCode = code;
                }
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.info(TAG, "[onDestroy]");
        DualScreenChannel.INSTANCE.release();
        // Null when onCreate returned early for missing permission.
        if (uiHandler != null) {
            // Also removes the hourly messages, which would otherwise keep rescheduling
            // themselves.
            uiHandler.removeCallbacksAndMessages(null);
        }
        if (secondScreenController != null) {
            secondScreenController.release();
        }
    }

    private boolean checkOverlayPermission() {
        // An SDK level above 22 means API 23 and up, where canDrawOverlays exists; older versions
        // count as permitted.
        if (getApplicationContext() != null && Build.VERSION.SDK_INT > 22) {
            if (!Settings.canDrawOverlays(getApplicationContext())) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getApplicationContext().getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Each call made without permission opens the settings screen again.
                getApplicationContext().startActivity(intent);
                return false;
            }
        }

        return true;
    }

    /**
     * Static and holding only a weak reference, so queued delayed messages don't keep the service
     * reachable; once the service is collected, handleMessage does nothing.
     */
    private static class ServiceHandler extends Handler {
        private final WeakReference<DualScreenService> serviceRef;

        ServiceHandler(DualScreenService dualScreenService) {
            this.serviceRef = new WeakReference<>(dualScreenService);
        }

        @Override
        public void handleMessage(Message msg) {
            // 首页轮播
            DualScreenService dualScreenService = serviceRef.get();
            if (dualScreenService != null) {
                if (msg.what == 1) {
                    DualScreenChannel.INSTANCE.send(1000, null);
                } else if (msg.what == 2) {
                    ConfigUpdater.update();
                    sendEmptyMessageDelayed(2, 60 * 60 * 1000L); // 1hour = 3600000L
                } else if (msg.what == 3) {
                    dualScreenService.reportStatistics();
                    sendEmptyMessageDelayed(3, 60 * 60 * 1000L); // 1hour = 3600000L
                }
            }

        }
    }
}
