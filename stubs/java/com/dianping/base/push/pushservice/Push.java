package com.dianping.base.push.pushservice;

import android.content.Context;

/**
 * Stand-in for the push service library (outside code): the token is the one the push service stored under
 * "token" in its "push_service" preferences when it registered (a test or the host writes it), empty before that.
 */
public class Push {

    public static String getToken(Context context) {
        return context.getSharedPreferences("push_service", Context.MODE_PRIVATE).getString("token", "");
    }
}
