/*
 * Tells whether the current process is the app's main one by comparing its name with the
 * application's declared process name. The name is found by matching this pid in the
 * running-process list. Both answers are cached in volatile statics once known, and each
 * computation has its own lock.
 */
package com.dianping.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.Iterator;
import java.util.List;

public class ProcessHelper {
    /**
     * null means not yet determined; a null context or an unknown process name leaves it null, so
     * later calls try again.
     */
    private static volatile Boolean mainProcess = null;
    private static Object mainLock = new Object();

    private static volatile String processName = null;
    private static Object processLock = new Object();

    public static boolean isMainProcess(Context context) {
        if(mainProcess != null) {
            return mainProcess;
        }

        synchronized (mainLock) {
            if(context != null) {
                String process = getProcessName(context);
                if(process != null) {
                    mainProcess = process.equals(context.getApplicationInfo().processName);
                    return mainProcess;
                }
            }
        }

        return false;
    }

    public static String getProcessName(Context context) {
        if(processName != null) {
            return processName;
        }

        // A null result is stored as well, which leaves the cache empty, so the next call searches
        // again.
        synchronized (processLock) {
            processName = findProcessName(context);
            return processName;
        }
    }

    private static String findProcessName(Context context) {
        String processName = null;

        if(context == null) {
            return null;
        }

        try {
            int pid = android.os.Process.myPid();
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();

            // Returns the first entry whose pid matches and skips null entries; no match or a
            // thrown exception gives null.
            if(processInfos != null && processInfos.size() > 0) {
                Iterator<ActivityManager.RunningAppProcessInfo> iter = processInfos.iterator();

                while(iter.hasNext()) {
                    ActivityManager.RunningAppProcessInfo info = iter.next();
                    if(info != null) {
                        if(info.pid == pid) {
                            return info.processName;
                        }
                    }
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return processName;

    }
}
