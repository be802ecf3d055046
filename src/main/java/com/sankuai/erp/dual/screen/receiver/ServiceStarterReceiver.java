/*
 * Base receiver that, on any broadcast, starts the service a subclass names, unless the
 * running-services list already contains it.
 */
package com.sankuai.erp.dual.screen.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public abstract class ServiceStarterReceiver extends BroadcastReceiver {


    public abstract String getServiceClassName();

    public abstract Intent createServiceIntent(Context context);

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The name must be fully qualified, as getName gives, because it is compared with each
        // running service's component class name.
        if (!isServiceRunning(context, getServiceClassName())) {
            Intent serviceIntent = createServiceIntent(context);
            serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startService(serviceIntent);
        }
    }


    public static boolean isServiceRunning(Context context, String className) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList
                = activityManager.getRunningServices(30);
        if (!(serviceList.size() > 0)) {
            return false;
        }
        for (int i = 0; i < serviceList.size(); i++) {
            if (serviceList.get(i).service.getClassName().equals(className)) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }
}
