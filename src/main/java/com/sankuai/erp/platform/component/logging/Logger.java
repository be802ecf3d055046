/*
 * Static logging front end that fans each call out to every registered Printer. Each level method
 * maps to a number from 0 (verbose) to 5 (trace) and funnels through dispatch, which fails when no
 * printer is registered and skips calls with neither message nor throwable. LogcatPrinter maps
 * those numbers to android.util.Log, and ConfigurablePrinter adds an optional logcat echo plus a
 * level threshold for its own write output.
 */
package com.sankuai.erp.platform.component.logging;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

/**
 * 日志工具类<br>
 * 使用方法: <br>
 * <p>1、 在Application中初始化添加打印类(只需要调用一次) e.g Logger.addPrinter(printer);<br>
 * 2、 调用日志打印方法 如：Logger.info()
 */
public class Logger {

    private static ArrayList<Printer> printers = new ArrayList<>(2);

    /**
     * 添加日志打印实现类
     */
    public static void addPrinter(Printer printer) {
        // No duplicate check: a printer added twice prints every line twice.
        printers.add(printer);
    }

    public static void verbose(String tag, String msg) {
        verbose(tag, msg, null);
    }

    public static void verbose(String tag, String msg, Throwable e) {
        dispatch(0, tag, msg, e);
    }

    public static void debug(String tag, String msg) {
        debug(tag, msg, null);
    }

    public static void debug(String tag, String msg, Throwable e) {
        dispatch(1, tag, msg, e);
    }

    public static void info(String tag, String msg) {
        info(tag, msg, null);
    }

    public static void info(String tag, String msg, Throwable e) {
        dispatch(2, tag, msg, e);
    }

    public static void warn(String tag, String msg) {
        warn(tag, msg, null);
    }

    public static void warn(String tag, String msg, Throwable e) {
        dispatch(3, tag, msg, e);
    }

    public static void error(Throwable e) {
        error("", e);
    }

    public static void error(String tag, String msg) {
        error(tag, msg, null);
    }

    /**
     * The single string here is the message, sent with an empty tag; error(Throwable) also lands
     * here, giving an empty tag and message.
     */
    public static void error(String msg, Throwable e) {
        error("", msg, e);
    }

    public static void error(String tag, String msg, Throwable e) {
        dispatch(4, tag, msg, e);
    }

    public static void trace(String tag, String msg) {
        trace(tag, msg, null);
    }

    public static void trace(String tag, String msg, Throwable e) {
        dispatch(5, tag, msg, e);
    }

    private static void dispatch(int level, String tag, String msg, Throwable e) {

        // Logging before any addPrinter call is an error rather than a silent no-op.
        if (printers.isEmpty()) {
            throw new IllegalStateException("No printer ！ You must add a printer like ELog.addPrinter()");
        }
        // A null or empty message without a throwable drops the call.
        if (TextUtils.isEmpty(msg) && e == null) {
            return;
        }
        // Printers run in insertion order on the caller's thread.
        for (Printer printer : printers) {
            printer.print(level, tag, msg, e);
        }
    }

    /**
     * 日志打印接口,可自行实现文件输出等区别于控制台的输出
     */
    public interface Printer {
        void print(int level, String tag, String msg, Throwable e);
    }

    /**
     * 输出日志到控制台
     */
    private static class LogcatPrinter implements Printer {

        @Override
        public void print(int level, String tag, String msg, Throwable e) {
            if (TextUtils.isEmpty(tag)) {
                tag = "AppLogger";
            }
            // Log.getStackTraceString returns an empty string for a null throwable, so plain
            // messages stay unchanged; a null msg becomes the text null.
            msg = msg + Log.getStackTraceString(e);

            switch (level) {
                case 0:
                    Log.v(tag, msg);
                    break;
                case 1:
                    Log.d(tag, msg);
                    break;
                case 2:
                    Log.i(tag, msg);
                    break;
                case 3:
                    Log.w(tag, msg);
                    break;
                case 4:
                    Log.e(tag, msg);
                    break;
                // Trace (5) is printed at debug priority; other numbers print nothing.
                case 5:
                    Log.d(tag, msg);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 可选输出到控制台，并将达到指定级别的日志交给 write 输出
     */
    public static abstract class ConfigurablePrinter extends LogcatPrinter {

        @Override
        public void print(int level, String tag, String msg, Throwable e) {
            // Defaulting here means both logcat and write see AppLogger for an empty tag.
            if (TextUtils.isEmpty(tag)) {
                tag = "AppLogger";
            }

            if (isLogcatEnabled()) {
                super.print(level, tag, msg, e);
            }

            // Example: getLevel() of 3 sends warn, error and trace to write but not verbose, debug
            // or info.
            if (level >= getLevel()) {
                // Tag and message are joined by a tab before the stack trace, which is empty
                // without a throwable.
                write(tag, msg + "\t" + Log.getStackTraceString(e));
            }
        }

        /**
         * 是否写logcat
         *
         * @return false 不会写Logcat true 会写Logcat
         */
        public abstract boolean isLogcatEnabled();

        /**
         * 调用 write 的最低日志级别
         */
        public abstract int getLevel();

        /**
         * 输出日志
         */
        public abstract void write(String tag, String msg);

    }
}
