/*
 * Turns a Throwable into a crash event and logs it through one lazily created Babel client.
 * getInstance builds that client on first use with a fixed app key and an empty secret;
 * reportCrash then formats the stack trace, adds extras and hands the event to the client.
 */
package com.meituan.android.common.babel;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

class CrashReporter {
    private static CrashReporter instance;
    private Babel logStore;

    /**
     * The Context passed on the first call is the one the client keeps; contexts passed later are
     * ignored.
     */
    public static synchronized CrashReporter getInstance(Context context) {
        if (instance == null) {
            synchronized (CrashReporter.class) {
                if (instance == null) {
                    instance = new CrashReporter(context);
                }
            }
        }
        return instance;
    }

    private CrashReporter(Context context) {
        Babel.BabelClient client = new Babel.BabelClient(context);
        client.setUserProvider(new BabelUserProvider() {
            public String getAppKey() {
                return "YOUR_APP_KEY";
            }

            public String getAppSecret() {
                return "";
            }
        });
        logStore = client.build();
    }

    /**
     * Any failure, including one inside the client's log call, is caught here, so reporting a
     * crash does not throw back to the caller.
     */
    public void reportCrash(Throwable ex) {
        try {
            StringWriter stackTraceWriter = new StringWriter();
            ex.printStackTrace(new PrintWriter(stackTraceWriter));

            BabelEvent.BabelEventBuilder builder = new BabelEvent.BabelEventBuilder();
            builder.setType("catchexception");
            builder.setTime(System.currentTimeMillis());
            builder.setContent(stackTraceWriter.toString());

            Map<String, Object> map = new HashMap<String, Object>();
            // Each report gets a new random guid in its extras.
            map.put("guid", UUID.randomUUID().toString());
            map.put("c_activity_name", "babel crash");
            map.put("crashVersion", "1.0.16");
            builder.setExtras(map);
            logStore.log(builder.build(), new Babel.BabelSendCallback() {
                public void onComplete(boolean b) {
                }
            });

        } catch (Throwable re) {
            // dontcare
        }
    }
}
