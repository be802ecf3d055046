package com.meituan.android.downloadmanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * Stand-in for the download manager library (outside code): a real HTTP download into the given directory on a
 * background thread, with length, progress, success, failure and timeout callbacks run in order on the main thread.
 */
public class DownloadManager {

    private static DownloadManager instance;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, Boolean> cancelled = new ConcurrentHashMap<>();

    public static synchronized DownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    public void cancel(String url) {
        if (url != null) {
            cancelled.put(url, true);
        }
    }

    public void download(final String url, final String dir, String source, String tag, final DownloadListener listener) {
        cancelled.remove(url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    if (connection.getResponseCode() != 200) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailure();
                            }
                        });
                        return;
                    }
                    final long length = connection.getContentLengthLong();
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLength(length);
                        }
                    });
                    final File file = new File(dir, "download_" + Math.abs(url.hashCode()) + ".tmp");
                    file.getParentFile().mkdirs();
                    long written = 0;
                    try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            if (cancelled.containsKey(url)) {
                                return;
                            }
                            out.write(buffer, 0, n);
                            written += n;
                            final long done = written;
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onProgress(done, length);
                                }
                            });
                        }
                    }
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(file.getAbsolutePath());
                        }
                    });
                } catch (SocketTimeoutException e) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTimeout();
                        }
                    });
                } catch (Exception e) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailure();
                        }
                    });
                }
            }
        }, "download").start();
    }

    /** Runs the callback on the main thread and waits for it, so callbacks keep their order with what they post. */
    private void post(final Runnable runnable) {
        final CountDownLatch done = new CountDownLatch(1);
        main.post(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
