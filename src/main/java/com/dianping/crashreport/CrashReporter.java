/*
 * Persists crash reports to app-private files and hands them to CrashUploader. init must run
 * first: it stores the Application, LogContext and ReportPolicy in static fields and sets up the
 * report files, and report uses these outside any try block. For each crash, report asks the
 * policy, builds the JSON record and text with CrashLogBuilder, and uploads. Java (1) and JNI (2)
 * crashes are first written to a primary file holding the JSON and a .bak file holding the full
 * text, and a successful upload deletes the primary file. ANR (3) records are never written to
 * disk and are sent straight from memory.
 */
package com.dianping.crashreport;

import android.app.Application;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONObject;

import com.dianping.log.api.LogContext;
import com.dianping.logging.ErrorLogger;
import com.dianping.logging.util.Logger;
import com.dianping.util.FileUtils;

/**
 * <pre>
 *         Crash报告的本地持久化与上传。
 *         category: 1 为Java Crash，2 为JNI Crash，3 为ANR。
 * </pre>
 */
public class CrashReporter {

    public static final String TAG = CrashReporter.class.getSimpleName();

    private static Application application;
    private static LogContext appInfo;

    /**
     * These paths are set only on the first init call; later init calls replace the context and
     * policy but keep the paths.
     */
    public static File crashReportFile;
    public static File crashReportBackupFile;
    public static File jniCrashReportFile;
    public static File jniCrashReportBackupFile;


    private static ReportPolicy throttle;
    public static long lastOomTime;

    public static void init(Application application, LogContext logContext, ReportPolicy reportPolicy) {
        CrashReporter.application = application;
        appInfo = logContext;

        CrashReporter.throttle = reportPolicy;

        if (crashReportFile == null) {
            crashReportFile = new File(application.getFilesDir(), "crash_report");
            crashReportBackupFile = new File(application.getFilesDir(), "crash_report.bak");
            // An out_of_memory marker in the files directory is read and removed here. Its
            // modification time is kept only for the 10-second check below, after which
            // lastOomTime is reset to 0.
            File file = new File(crashReportFile.getParent(), "out_of_memory");
            if (file.exists()) {
                lastOomTime = file.lastModified();
                file.delete();
            }

            // Example: the marker was last modified at T and init runs at T+4000 ms; T+10000 >
            // T+4000, so a debug build shows the toast.
            if (lastOomTime + 10 * 1000 > System.currentTimeMillis()) {
                // 10s以内写过out_of_memory文件
                if (appInfo.isDebug()) {
                    Toast.makeText(application, "内存不足", Toast.LENGTH_LONG).show();
                }
            }

            lastOomTime = 0;
        }

        if (jniCrashReportFile == null) {
            jniCrashReportFile = new File(application.getFilesDir(), "jni_crash_report");
            jniCrashReportBackupFile = new File(application.getFilesDir(), "jni_crash_report.bak");
        }
    }

    /**
     * ANR always counts as present because its record is never written to a file; categories other
     * than 1 to 3 return false.
     */
    public static boolean hasReport(int category) {
        boolean exists = false;
        if (category == 1) {
            exists = crashReportFile != null && crashReportFile.exists();
        } else if (category == 2) {
            exists = jniCrashReportFile != null && jniCrashReportFile.exists();
        } else if (category == 3) {
            exists = true;
        }
        return exists;
    }

    /**
     * Only the primary file of category 1 or 2 is deleted and the .bak copy stays. Returns false
     * for other categories or when File.delete fails.
     */
    public static boolean deleteReport(int category) {
        boolean deleted = false;
        if (category == 1) {
            if (crashReportFile != null) {
                deleted = crashReportFile.delete();
            }
        } else if (category == 2) {
            if (jniCrashReportFile != null) {
                deleted = jniCrashReportFile.delete();
            }
        }

        return deleted;
    }

    /**
     * 读取报告文件，3 和 4 分别为Java Crash和JNI Crash的备份文件
     */
    public static String readReport(int category) {
        // Categories 1 and 2 select the primary files and 3 and 4 the .bak files. Any other
        // category, a missing file, or more than 64000 available bytes yields null.
        File file = null;
        if (category == 1) {
            file = crashReportFile;
        } else if (category == 2) {
            file = jniCrashReportFile;
        } else if (category == 3) {
            file = crashReportBackupFile;
        } else if (category == 4) {
            file = jniCrashReportBackupFile;
        }
        if (file == null || !file.exists()) {
            return null;
        }

        FileInputStream fis = null;
        String ret = null;
        try {
            fis = new FileInputStream(file);
            if (fis.available() > 64000) {
                return null;
            }
            // The whole file is read in one call into a buffer sized by available() and decoded
            // with the platform default charset. An IOException leaves ret null, and the finally
            // block closes the stream even on the early return above.
            byte[] data = new byte[fis.available()];
            fis.read(data);
            ret = new String(data);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    public static String summarize(String content) {
        // Cuts at the first newline when there is one, wherever it falls, otherwise at 100
        // characters. For example, abc followed by a newline and def gives abc; a 250-character
        // line gives its first 100; a 40-character line is returned whole.
        int length = 100;
        if (content.indexOf('\n') != -1) {
            length = content.indexOf('\n');
        } else if (length >= content.length()) {
            length = content.length();
        }
        return content.substring(0, length);
    }

    /**
     * @param category   Crash分类
     * @param report     Crash详情
     * @param extraInfos Crash详情 另外添加的字段
     */
    public static void report(final int category, String report, String extraInfos) {
        // isEnabled is checked first and short-circuits, so the throttle's counter only advances
        // for enabled categories.
        if (!throttle.isEnabled(category) || !throttle.shouldReport(category, appInfo.isDebug(), application)) {
            return;
        }

        // Only this summary goes into the JSON reason field; the full report goes into the text
        // content.
        final String crashContent = summarize(report);

        try {
            final JSONObject errorLog = CrashLogBuilder.buildLog(category, appInfo, extraInfos, crashContent);
            String uuid = errorLog.getString("uuid");

            String reportContent = CrashLogBuilder.buildContent(appInfo, errorLog, report);
            // errorLog already holds crashContent at this point, so the primary file gets the JSON
            // including the full text, and the .bak file gets the text alone.
            saveReport(category, errorLog, reportContent);

            String logTag = "CrashUUID";
            Log.i(TAG, logTag + "=" + uuid);

            // For 1 and 2 this confirms the write produced the primary file; for 3 it is always
            // true.
            if (hasReport(category)) {
                CrashUploader.UploadCallback callback;
                if (category == 3) {
                    callback = null;
                } else {
                    callback = new CrashUploader.UploadCallback() {
                        @Override
                        public void onUploadSuccess() {
                            if (deleteReport(category)) {
                                Logger.debug(TAG, "------->删除文件成功");
                            } else {
                                Logger.debug(TAG, "------->删除文件失败");
                                ErrorLogger.log(CrashReporter.class, "上传文件成功以后删除备份文件失败");
                            }
                        }
                    };
                }
                String content;
                if (category == 3) {
                    content = errorLog.toString();
                } else {//crash
                    // Re-reading the file sends exactly what was persisted; a null from readReport
                    // makes send skip the upload.
                    content = readReport(category);
                }
                // The upload runs on a separate thread, so report returns before it finishes. A
                // failed upload never calls the callback, so the primary file stays in place.
                CrashUploader.send(category, content, callback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void saveReport(int category, JSONObject errorLog, String content) {
        File file = null;
        File fileBackUp = null;
        if (category == 1 || category == 2) {
            if (category == 1) {
                file = crashReportFile;
                fileBackUp = crashReportBackupFile;
            } else if (category == 2) {
                file = jniCrashReportFile;
                fileBackUp = jniCrashReportBackupFile;
            }
            FileUtils.write(file, errorLog.toString());
            FileUtils.write(fileBackUp, content);
        }
    }
}
