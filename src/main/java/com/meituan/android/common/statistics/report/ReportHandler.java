/*
 * Process-wide singleton that reports network-request metrics and JSON-failure events through a
 * ReportBaseInfo sender. Each public method returns at once when no sender is set; otherwise it
 * posts the work to the handler's thread so the caller does not wait on URL parsing, the DNS
 * lookup or the report call.
 */
package com.meituan.android.common.statistics.report;

import android.os.Handler;
import android.os.HandlerThread;

import java.net.URL;

import com.meituan.android.common.statistics.util.DeviceUtils;

public class ReportHandler {

    private HandlerThread handlerThread = null;
    private Handler handler = null;

    private ReportBaseInfo sender = null;

    public static ReportHandler getInstance(){

        return SingletonHolder.instance;
    }

    /**
     * The holder class is initialized only on the first getInstance call, and the JVM's class
     * initialization makes that creation thread-safe without explicit locking.
     */
    private static class SingletonHolder {
        static ReportHandler instance = new ReportHandler();
    }

    public void reportNetworkRequest(final String url,final int code,final int simple,final int len,final long cost){

        if(sender == null){
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {

                // 0 for plain http, 8 for https
                int net_type = 0;
                // A URL that fails to parse, or has any other protocol, keeps the value 0.
                try{
                    URL ln_url = new URL(url);
                    if("http".equalsIgnoreCase(ln_url.getProtocol())) {
                        net_type = 0;
                    } else if("https".equalsIgnoreCase(ln_url.getProtocol())) {
                        net_type = 8;
                    }
                }catch (Exception ex){}

                String dns = DeviceUtils.getDns();

                // The cost is cast to int, so values beyond the int range wrap around.
                sender.report(System.currentTimeMillis(),"lxapi",0,net_type,code,simple,len,(int)cost,dns);
            }
        });

    }

    public void reportJsonFailed(){

        if(sender == null){
            return;
        }


        handler.post(new Runnable() {
            @Override
            public void run() {

                // A JSON failure is reported under its own tag, with every metric field 0 and the
                // current DNS value.
                sender.report(System.currentTimeMillis(),"lxJsonFailed",0,0,0,0,0,0,DeviceUtils.getDns(),0);
            }
        });

    }

}
