/*
 * Appends timestamped log lines to rotating text files from one background HandlerThread. The
 * static log and configure calls reach a lazily created singleton and only post messages: code 1
 * rescans the log directory and restores the current file index, and code 2 carries a formatted
 * line to writeToFile. Files are numbered, move on once one passes 5 MiB, wrap after maxFiles, and
 * have the following file deleted ahead of time. Until configure gives a resolvable subdirectory,
 * posted lines are discarded.
 */
package com.sankuai.erp.platform.component.logging;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import okio.BufferedSink;
import okio.Okio;
import okio.Sink;

import com.sankuai.erp.platform.AppContext;
import com.sankuai.erp.platform.util.DateFormatter;
import com.sankuai.erp.platform.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Description : 日志打印类
 */
public class LogMonitor {

    /**
     * Cap on messages queued to the handler; past it, sendMessageAtTime drops lines instead of
     * blocking.
     */
    private final static int STATIC_MAX_MESSAGE_SIZE = 50;
    private static volatile LogMonitor instance;
    private int maxFiles = 30;
    /**
     * Resolved path, cached once found; stays empty until subDir is set and resolvable.
     */
    private String logDir = "";
    private String subDir = "";
    private String project = "erp";
    private String category = "pos";
    private MonitorHandler handler;
    /**
     * Number of the file being appended to, restored by the code 1 scan and advanced on rollover.
     */
    private AtomicInteger fileIndex;
    private AtomicInteger pendingCount;
    private SimpleDateFormat dateFormat;
    private static String placeholder = "--";

    private LogMonitor() {
        HandlerThread handlerThread = new HandlerThread("LogMonitor");
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        handler = new MonitorHandler(looper);
        fileIndex = new AtomicInteger();
        pendingCount = new AtomicInteger();
        dateFormat = DateFormatter.createDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
    }

    private static LogMonitor getInstance() {
        if (instance == null) {
            synchronized (LogMonitor.class) {
                if (instance == null) {
                    instance = new LogMonitor();
                }
            }
        }
        return instance;
    }

    private void applyConfig(String sd, String project, String category, int maxFiles) {
        // An empty subdirectory leaves the whole configuration unchanged and triggers no rescan.
        if (TextUtils.isEmpty(sd)) {
            return;
        }
        this.subDir = sd;
        this.project = project;
        this.category = category;
        // Zero or negative counts fall back to 30 files.
        this.maxFiles = maxFiles <= 0 ? 30 : maxFiles;
        // Code 1 makes the handler thread rescan the directory and restore fileIndex before any
        // lines queued after it are written.
        Message message = handler.obtainMessage();
        message.what = 1;
        handler.sendMessage(message);
    }

    /**
     * Get log directory path.
     */
    private String getLogDir() {
        if (TextUtils.isEmpty(subDir)) {
            return "";
        } else {
            String sd = FileUtils.getDirPath(AppContext.getContext(), subDir);
            if (TextUtils.isEmpty(sd)) {
                return "";
            }
            return sd + "/RuntimeLog";
        }
    }

    public static void log(String sourceTag, String logContent) {
        getInstance().appendLog(sourceTag, logContent);
    }

    public static void configure(String sd, String project, String category, int maxFiles) {
        getInstance().applyConfig(sd, project, category, maxFiles);
    }

    private void appendLog(String sourceTag, String logContent) {
        // The lock serializes use of the shared SimpleDateFormat, which is not safe for concurrent
        // formatting.
        synchronized (this) {
            Message message = handler.obtainMessage();
            String time = dateFormat.format(new Date());
            StringBuilder sb = new StringBuilder();
            // Line layout is time | [--]tag : content plus a newline; the StringBuilder itself
            // travels as msg.obj.
            message.obj = sb.append(time).append(" | ").append("[").append(placeholder).append("]").append(sourceTag).append(" : ").append(logContent).append("\n");
            message.what = 2;
            handler.sendMessage(message);
        }
    }

    private void writeToFile(String content) throws IOException {
        if (TextUtils.isEmpty(logDir)) {
            logDir = getLogDir();
        }
        if (TextUtils.isEmpty(logDir)) {
            return;
        }
        File targetDir = new File(logDir);
        if (!targetDir.exists()) {
            if (!targetDir.mkdirs()) {
                return;
            }
        }
        // Writes to the current index's file, e.g. index 3 with defaults gives 3_erp_pos_log.txt.
        File targetFile = new File(logDir, buildFileName(fileIndex.get()));
        if (!targetFile.exists()) {
            if (!targetFile.createNewFile()) {
                return;
            }
        }

        Sink sink = null;
        try {
            // Append mode; closing the buffered sink flushes it, and write errors are ignored,
            // losing that line.
            sink = Okio.appendingSink(targetFile);
            BufferedSink bsk = Okio.buffer(sink);
            bsk.writeUtf8(content);
            bsk.close();
        } catch (IOException ignore) {
        } finally {
            if (sink != null) {
                try {
                    sink.close();
                } catch (IOException ignore) {
                }
            }
        }

        // 提前删除下一个序号的旧文件，循环覆盖
        File nextLog = new File(logDir, buildFileName((fileIndex.get() + 1) % maxFiles));
        // With maxFiles 30 and index 29, (29 + 1) % 30 gives 0, so file 0 is removed while 29 is
        // active, leaving a free slot to roll into.
        if (nextLog.exists()) {
            if (!nextLog.delete()) {
            }
        }

        // Rollover at 5 MiB (5,242,880 bytes) is checked after each append, so a file can exceed
        // it by its last line; reaching maxFiles wraps the index to 0.
        if (targetFile.length() > 1024 * 1024 * 5) {
            fileIndex.incrementAndGet();
            if (fileIndex.get() == maxFiles) {
                fileIndex.set(0);
            }
        }
    }

    private String buildFileName(long index) {
        return String.valueOf(index) + "_" + project + "_" + category + "_log.txt";
    }

    private final class MonitorHandler extends Handler {

        MonitorHandler(Looper loop) {
            super(loop);
        }

        @Override
        public void dispatchMessage(Message msg) {
            // Exceptions from handling are caught so one failing message does not stop the looper
            // thread.
            try {
                super.dispatchMessage(msg);
            } catch (Exception e) {
            }
        }

        @Override
        public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
            boolean w = false;
            // Every sendMessage call ends here; with 50 messages pending the message is dropped
            // and false returned.
            if (pendingCount.get() < STATIC_MAX_MESSAGE_SIZE) {
                pendingCount.incrementAndGet();
                w = super.sendMessageAtTime(msg, uptimeMillis);
            }
            return w;
        }

        @Override
        public void handleMessage(Message msg) {
            pendingCount.decrementAndGet();
            switch (msg.what) {
                case 1:
                    if (TextUtils.isEmpty(logDir)) {
                        logDir = getLogDir();
                    }
                    if (TextUtils.isEmpty(logDir)) {
                        return;
                    }
                    File file = new File(logDir);
                    if (!file.exists()) {
                        if (!file.mkdirs()) {
                            return;
                        }
                    }
                    // 删除非序号命名的文件，并从最近修改的日志文件恢复当前序号
                    long maxFileModified = 0L;
                    // First pass deletes names whose part before the first underscore is not an
                    // integer and keeps the newest lastModified among numbered files.
                    if (file.listFiles() == null || file.listFiles().length == 0) {
                        maxFileModified = 0;
                    } else {
                        File[] files = file.listFiles();
                        for (int i = files.length - 1; i >= 0; i--) {
                            File f = files[i];
                            try {
                                Integer.valueOf(f.getName().split("_")[0]);
                                maxFileModified = Math.max(f.lastModified(), maxFileModified);
                            } catch (Exception e) {
                                if (!f.delete()) {
                                }
                            }
                        }
                    }
                    // Second pass takes the number of the file with that timestamp as the current
                    // index; e.g. if 7_erp_pos_log.txt was written last, appending resumes at 7,
                    // and with no numbered files it is 0.
                    int maxPrefix = 0;
                    if (file.listFiles() == null || file.listFiles().length == 0) {
                        maxPrefix = 0;
                    } else {
                        File[] files = file.listFiles();
                        for (File f : files) {
                            if (f.lastModified() == maxFileModified) {
                                try {
                                    maxPrefix = Integer.valueOf(f.getName().split("_")[0]);
                                } catch (Exception ignore) {
                                }
                            }
                        }
                    }
                    fileIndex.set(maxPrefix);

                    break;
                case 2:
                    // Code 2 carries the StringBuilder built in appendLog; write failures are
                    // ignored.
                    StringBuilder sb = (StringBuilder) msg.obj;
                    try {
                        LogMonitor.this.writeToFile(sb.toString());
                    } catch (IOException e) {
                    }
                    break;
            }
        }
    }
}
