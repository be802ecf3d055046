/*
 * Singleton that owns one customer-display driver, connects it on a background daemon thread and
 * passes formatted text to it. init or setupExecutor must run first, because initDriver needs the
 * executor. showContent does nothing until the background connect has finished and set
 * initialized. Calling initDriver again releases the connected driver before making a new one.
 */
package com.sankuai.erp.device.serial.customershow;

import android.os.Build;

import com.sankuai.erp.device.log.Logger;
import com.sankuai.erp.device.serial.customershow.driver.CustomerShowDriver;
import com.sankuai.erp.device.serial.customershow.driver.DriverFactory;
import com.sankuai.erp.device.serial.customershow.text.ContentFormatter;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 客显设备操作的简单封装.
 */
public class CustomerShowHelper {

    private static final String TAG = "CustomerShowHelper";

    private Executor executor;

    private CustomerShowDriver driver;

    /**
     * Volatile because it is written on the worker thread and read by callers of showContent.
     */
    private volatile boolean initialized = false;

    private static volatile CustomerShowHelper instance = null;

    private CustomerShowHelper() {
        // 只能通过单例模式访问
    }

    public static CustomerShowHelper getInstance() {
        if (instance == null) {
            synchronized (CustomerShowHelper.class) {
                if (instance == null) {
                    instance = new CustomerShowHelper();
                }
            }
        }
        return instance;
    }

    public void init() {
        setupExecutor(Build.BRAND, Build.MODEL);
    }

    public void setupExecutor(String brand, String model) {
        // With no core threads, at most one thread and an unbounded queue, connect tasks run one
        // at a time in order. An idle thread ends after 60 seconds, and being a daemon it does not
        // keep the process alive.
        executor = new ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS,
                new LinkedBlockingDeque<Runnable>(), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "Peripheral-customershow-connect");
                thread.setDaemon(true);
                return thread;
            }
        });

        initDriver(brand, model);
    }

    public void initDriver(String brand, String model) {
        if (executor == null) {
            throw new NullPointerException("CustomerShow has not been initialized!");
        }

        if (initialized) {
            release();
        }

        driver = DriverFactory.createDriver(brand, model);
        // Returns before the connection exists, so showContent calls made in the meantime are
        // logged and dropped.
        connectAsync();
    }

    /**
     * 发送并显示信息.
     * @param display 显示内容
     * @param content 内容文本
     */
    public void showContent(SerialDisplayField display, String content) {
        if (!initialized) {
            Logger.caution(TAG, "CustomerShow has not been initialized!");
            return;
        }

        // A null result means nothing displayable remained, so the content is dropped with a
        // warning.
        String validContent = ContentFormatter.format(content, 8);
        if (validContent == null) {
            Logger.warning(TAG, "Content to display do not contain the valid data!");
            return;
        }

        driver.show(display, validContent);
    }

    /**
     * 释放资源.
     */
    public void release() {
        // The driver must already have been created by initDriver.
        driver.disconnect();
        initialized = false;
    }

    private void connect() {
        if (driver == null) {
            Logger.warning(TAG, "CustomerShow did not init correctly!");
            return;
        }

        driver.connect();
        // Set only when connect returns without throwing, so a failed connect leaves showContent
        // disabled.
        initialized = true;
    }

    private void connectAsync() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                connect();
            }
        });
    }
}
