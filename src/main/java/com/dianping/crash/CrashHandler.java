/*
 * Installs itself as the process-wide uncaught-exception handler and remembers the handler it
 * replaced. On a crash it first passes the thread and the stack-trace text to the reporter, then
 * walks the throwable's cause chain looking for an OutOfMemoryError. An out-of-memory crash leaves
 * a fresh marker file in the app's files directory and kills the process. Any other crash goes on
 * to the previous handler when there is no interceptor or the interceptor allows it.
 */
package com.dianping.crash;

import android.app.Application;
import android.os.Process;

import com.dianping.util.ThrowableUtils;
import com.dianping.threadhandler.CrashListener;

import java.io.File;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    public static Thread.UncaughtExceptionHandler defaultHandler;
    public Application application;
    private static CrashInterceptor interceptor = null;
    public CrashListener reporter;

    public CrashHandler() {
    }


    /**
     * Because defaultHandler is static and stays non-null, only the first call on any instance
     * captures the previous default and installs its object. Later calls only overwrite fields.
     * Since interceptor is static, the latest one applies to whichever instance is installed.
     */
    public void init(Application app, CrashInterceptor crashInterceptor, CrashListener reporter) {
        Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (defaultHandler == null) {
            defaultHandler = currentHandler;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }

        this.application = app;
        CrashHandler.interceptor = crashInterceptor;
        this.reporter = reporter;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        String stackTrace = ThrowableUtils.getStackTrace(e);
        reporter.onCrash(t, stackTrace);

        boolean shouldKill = false;

        try {
            if (isOutOfMemory(e)) {
                shouldKill = true;
                File marker = new File(this.application.getFilesDir(), "out_of_memory");
                marker.delete(); //删除一个旧的写一个新的
                marker.createNewFile();
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        } finally {
            if (shouldKill) { //杀自己
                Process.killProcess(Process.myPid());
            } else if (interceptor == null || interceptor != null && interceptor.shouldIntercept()) {
                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(t, e);
                }
            }
        }
    }

    /**
     * Checks e and at most 14 causes (15 throwables), stopping at a null or self-referencing
     * cause; e.g. a RuntimeException wrapping an OutOfMemoryError returns true on the second pass.
     */
    public static boolean isOutOfMemory(Throwable e) {
        if (null == e) return false;

        int len = 0;
        Throwable cause = e.getCause();
        while (len < 15) {
            if (e instanceof OutOfMemoryError) {
                return true;
            }
            if (cause == null || cause == e) {
                return false;
            }
            e = cause;
            cause = e.getCause();
            len++;
        }
        return false;
    }

    public interface CrashInterceptor {
        boolean shouldIntercept();
    }
}
