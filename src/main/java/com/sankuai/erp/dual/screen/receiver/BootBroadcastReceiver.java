/*
 * Starts DualScreenService when its broadcast arrives, unless that service is already running; the
 * base class does the check and the start, using the name and intent given here.
 */
package com.sankuai.erp.dual.screen.receiver;

import android.content.Context;
import android.content.Intent;

import com.sankuai.erp.dual.screen.service.DualScreenService;

public class BootBroadcastReceiver extends ServiceStarterReceiver {
    @Override
    public String getServiceClassName()
    {
        return DualScreenService.class.getName();
    }
    @Override
    public Intent createServiceIntent(Context context)
    {
        return new Intent(context,DualScreenService.class);
    }
}
