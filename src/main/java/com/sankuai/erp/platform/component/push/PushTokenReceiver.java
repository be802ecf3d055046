/*
 * Listens for the push-token broadcast and saves the current token from Push into the app's
 * default shared preferences under PUSH_TOKEN, replacing any older value.
 */
package com.sankuai.erp.platform.component.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dianping.base.push.pushservice.Push;

/**
 * token保存类
 */
public class PushTokenReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored, and apply() writes asynchronously, so the token may not be on
        // disk yet when onReceive returns.
        if ("com.dianping.dpmtpush.RECEIVE_TOKEN".equals(intent.getAction())) {
            String token = Push.getToken(context);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("PUSH_TOKEN", token);
            editor.apply();
        }
    }
}
