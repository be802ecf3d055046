package com.dianping.threadhandler;

/**
 * 线程异常监听的回调接口。
 */
public interface CrashListener {
    /**
     *
     * @param t 为发生异常的Thread
     * @param reason 崩溃信息
     */
    public void onCrash(Thread t, String reason);
}
