/*
 * Tracks downloads handed to the Android system DownloadManager and reports each one's outcome to
 * that task's listener by polling. enqueue passes the task to the wrapper and stores it in a
 * concurrent map keyed by the system download id. It then starts a timer that ticks every 500 ms.
 * Each tick queries the system for all tracked ids and reports a timeout, progress, success or
 * failure, untracking any task that ends. Removing the last task stops the timer, so polling runs
 * only while the map has entries.
 */
package com.sankuai.erp.platform.component.upgrade;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadTracker {

    /**
     * Lazily created shared instance, assigned under the class lock in getInstance.
     */
    private static DownloadTracker instance;

    /**
     * Decided once in the constructor. When false, downloadManager stays null, enqueue reports a
     * start failure without touching it, and cancelTask does nothing.
     */
    private final boolean downloadManagerAvailable;

    private DownloadManagerWrapper downloadManager;
    /**
     * A task enters only when enqueue gets a positive id. It leaves on cancel or when a tick sees
     * it end or time out. The poll timer runs while the map has entries.
     */
    private Map<Long, DownloadTask> tasks;
    private Context appContext;
    /**
     * Non-null only while polling; it is created and cleared under the lock on this in
     * startPolling and stopPolling.
     */
    private CountDownTimer pollTimer;

    private DownloadTracker(Context context) {
        this.tasks = new ConcurrentHashMap<>();
        // Keeping the application context lets the shared instance outlive whatever component
        // called getInstance first.
        this.appContext = context.getApplicationContext();
        this.downloadManagerAvailable = findDownloadManagerClass() != null;
        if (downloadManagerAvailable) {
            downloadManager = new DownloadManagerWrapper(appContext);
        }
    }

    /**
     * The context is used only by the call that creates the instance; later calls ignore it.
     */
    public static DownloadTracker getInstance(Context context) {
        // DCL
        if (instance == null) {
            synchronized (DownloadTracker.class) {
                if (instance == null) {
                    instance = new DownloadTracker(context);
                }
            }
        }
        return instance;
    }

    /**
     * A null result marks DownloadManager as unavailable, which leaves the tracker inert.
     */
    private static Class findDownloadManagerClass() {
        try {
            return Class.forName("android.app.DownloadManager");
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A positive result is the system id, and the task is then tracked and onEnqueued fires. Zero
     * means no DownloadManager, with onStartFailed. -1 comes from a throw, with onStartFailed, or
     * from the wrapper when the Downloads folder is unusable, in which case no listener method
     * runs.
     */
    public long enqueue(DownloadTask task) {
        long result;
        if (downloadManagerAvailable) {
            try {
                result = downloadManager.enqueue(task.uri, task.wifiOnly, task.silent);
                if (result > 0) {
                    this.addTask(result, task);
                    task.listener.onEnqueued(result);
                }
            } catch (Exception | Error ex) {
                task.listener.onStartFailed();
                result = -1;
            }
        } else {
            task.listener.onStartFailed();
            result = 0;
        }
        return result;
    }

    /**
     * With isExist true, a still-tracked id is also removed from the system download queue; with
     * false it is only untracked.
     */
    public void cancelTask(long id, boolean isExist) {
        if (downloadManagerAvailable && id > 0) {
            removeTask(id, isExist);
        }
    }

    private void addTask(long taskId, DownloadTask task) {
        tasks.put(taskId, task);
        // The size is at least one right after a put, so this always calls startPolling, which
        // does nothing if a timer already exists.
        if (tasks.size() >= 1) {
            startPolling();
        }
    }

    private void removeTask(long taskId, boolean isExist) {
        DownloadTask task = tasks.get(taskId);
        // The system removal happens only for ids still in the map, so cancelling a task that
        // already ended leaves the system record alone.
        if (task != null && isExist) {
            downloadManager.remove(taskId);
        }
        tasks.remove(taskId);
        // Stopping here, when the last task leaves, is what ends polling; enqueue restarts it.
        if (tasks.size() == 0) {
            stopPolling();
        }
    }

    private void startPolling() {
        synchronized (this) {
            if (pollTimer == null) {
                // A Long.MAX_VALUE duration means the timer in effect never finishes, so onFinish
                // has no work. CountDownTimer posts through a Handler, so it ticks on the Looper
                // of the thread that starts it.
                pollTimer = new PollTimer(Long.MAX_VALUE, 500);
                pollTimer.start();
            }
        }
    }

    private void stopPolling() {
        synchronized (this) {
            if (pollTimer != null) {
                pollTimer.cancel();
                pollTimer = null;
            }
        }
    }

    public interface DownloadListener {
        void onStartFailed();

        void onEnqueued(long jobId);

        void onTimeout(long jobId);

        void onFailure(long jobId, int reason);

        void onProgress(long jobId, int bytesDownloadedSoFar, int totalSizeBytes);

        void onSuccess(long jobId, String localUri);
    }

    public static final class DownloadTask {
        private Uri uri;
        private boolean wifiOnly;
        private boolean silent;
        /**
         * Set when the task object is built, not when it is enqueued, so the timeout counts from
         * construction.
         */
        private long startTime = System.currentTimeMillis();
        /**
         * 3 * 60 * 1000 = 180000 ms, three minutes.
         */
        private long timeoutMs = 3 * 60 * 1000;
        private DownloadListener listener;

        public DownloadTask(Uri uri, DownloadListener listener) {
            this.uri = uri;
            this.listener = listener;
        }

        public DownloadTask setTimeout(int timeoutMs) {
            this.timeoutMs = timeoutMs;
            return this;
        }

        public DownloadTask setWifiOnly(boolean wifiOnly) {
            this.wifiOnly = wifiOnly;
            return this;
        }

        public DownloadTask setSilent(boolean silent) {
            this.silent = silent;
            return this;
        }

        /**
         * Example: startTime 1000 with the default timeout gives 1000 + 180000 = 181000.
         */
        public long getDeadline() {
            return startTime + timeoutMs;
        }
    }

    private class PollTimer extends CountDownTimer {

        private PollTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {

        }

        @TargetApi(Build.VERSION_CODES.GINGERBREAD)
        @Override
        public void onTick(long millisUntilFinished) {
            int size = tasks.size();
            if (size > 0) {
                // The keys are copied into a long[] because setFilterById takes long varargs, and
                // the array is sized from the count read above.
                List<Long> idList = new ArrayList<>(tasks.keySet());
                long[] ids = new long[size];
                for (int i = 0; i < size; i++) {
                    ids[i] = idList.get(i);
                }
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(ids);
                Cursor cursor = null;
                try {
                    cursor = downloadManager.query(query);
                    while (cursor.moveToNext()) {
                        long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                        int status = cursor
                                .getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        // Null when the task was removed after the key snapshot, for example by
                        // cancelTask; such rows are skipped.
                        DownloadTask task = tasks.get(id);
                        if (task != null) {
                            DownloadListener listener = task.listener;

                            // 超时
                            if (System.currentTimeMillis() > task.getDeadline()
                                    && status != DownloadManager.STATUS_SUCCESSFUL) {
                                // A task past its deadline that has not succeeded is reported once
                                // and untracked with isExist false, so the system download itself
                                // keeps going.
                                listener.onTimeout(id);
                                removeTask(id, false);
                                continue;
                            }

                            // 成功 失败
                            switch (status) {
                                case DownloadManager.STATUS_RUNNING:
                                    int downloadedSoFar = cursor.getInt(cursor
                                            .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                    int totalSize = cursor.getInt(cursor
                                            .getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                    // A running row whose bytes reach the total is reported as a
                                    // success before the system flips the status. The totalSize >
                                    // 0 test stops an unknown size, reported as -1, from counting
                                    // as done. Example: 5000 of 5000 gives onSuccess, while 3000
                                    // of 5000 gives onProgress.
                                    if (downloadedSoFar >= totalSize && totalSize > 0) {
                                        listener.onSuccess(id, cursor.getString(cursor
                                                .getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
                                        removeTask(id, false);
                                    } else {
                                        listener.onProgress(id, downloadedSoFar, totalSize);
                                    }
                                    break;
                                case DownloadManager.STATUS_FAILED:
                                    // The reason code from the system is passed on unchanged.
                                    listener.onFailure(id, cursor.getInt(cursor
                                            .getColumnIndex(DownloadManager.COLUMN_REASON)));
                                    removeTask(id, false);
                                    break;
                                case DownloadManager.STATUS_SUCCESSFUL:
                                    listener.onSuccess(id, cursor.getString(cursor
                                            .getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
                                    removeTask(id, false);
                                    break;
                                // A paused download (waiting for network or a retry) is still
                                // the system's and stays tracked until it ends or times out.
                                case DownloadManager.STATUS_PAUSED:
                                default:
                                    break;
                            }
                        }
                    }
                } catch (Exception e) {
                    // An exception on one tick is printed and the next tick retries. Tasks already
                    // reported and removed in this tick stay removed.
                    e.printStackTrace();
                } finally {
                    // The cursor is closed on every path, including a throw partway through the
                    // rows.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
    }

    /**
     * DownloadManager Wrapper.
     */
    public static final class DownloadManagerWrapper {
        /**
         * The system service, fetched once per wrapper; the tracker builds a single wrapper.
         */
        private final DownloadManager downloadManager;

        public DownloadManagerWrapper(Context context) {
            downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        }

        @TargetApi(Build.VERSION_CODES.GINGERBREAD)
        public long enqueue(Uri uri, boolean wifiOnly, boolean silent) {
            long result;
            DownloadManager.Request request = new DownloadManager.Request(uri);
            File downloadFolder = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (downloadFolder != null && (downloadFolder.exists() || downloadFolder.mkdirs())) {
                // The file name is the current millisecond time followed by the URI's last path
                // segment. Example: time 123 and a path ending in app.apk give 123app.apk.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                        System.currentTimeMillis() + uri.getLastPathSegment());
                if (wifiOnly) {
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                }

                // setNotificationVisibility exists from API 11. Older systems only support
                // setShowRunningNotification.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // A silent download shows no notification; any other shows its progress and end.
                    int visibility = DownloadManager.Request.VISIBILITY_HIDDEN;
                    if (!silent) {
                        visibility = DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED;
                    }
                    try {
                        // A hidden visibility throws a SecurityException unless the app holds the
                        // permission for downloads without notification. The catch lets enqueue
                        // continue with the default visibility.
                        request.setNotificationVisibility(visibility);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    request.setShowRunningNotification(!silent);
                }
                result = downloadManager.enqueue(request);
            } else {
                result = -1;
            }
            return result;
        }

        @TargetApi(Build.VERSION_CODES.GINGERBREAD)
        public Cursor query(DownloadManager.Query query) {
            return downloadManager.query(query);
        }

        @TargetApi(Build.VERSION_CODES.GINGERBREAD)
        public int remove(long... ids) {
            // Returns how many downloads the system removed.
            return downloadManager.remove(ids);
        }
    }
}
