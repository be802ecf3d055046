/*
 * Lazily builds one shared URL-connection raw call factory under double-checked locking; the
 * volatile field lets other threads see the fully built factory.
 */
package com.meituan.android.common.performance.net;

import com.sankuai.meituan.retrofit2.callfactory.urlconnection.UrlConnectionCallFactory;
import com.sankuai.meituan.retrofit2.raw.RawCall;

public class CallFactoryProvider {

    private static volatile RawCall.Factory callFactory;

    public static RawCall.Factory getCallFactory() {
        if (callFactory == null) {
            synchronized (CallFactoryProvider.class) {
                if (callFactory == null) {
                    callFactory = UrlConnectionCallFactory.create(30000, 30000);
                }
            }
        }
        return callFactory;
    }
}
