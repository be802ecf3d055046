package com.meituan.android.downloadmanager;

/**
 * Stand-in for the download manager library (outside code): the callbacks of one download, on the main thread.
 */
public interface DownloadListener {

    void onLength(long contentLength);

    /** Bytes downloaded so far and the total length. */
    void onProgress(long rate, long writedLength);

    void onSuccess(String filepath);

    void onFailure();

    void onTimeout();
}
