/*
 * Runs a version query off the main thread. It can take a cache key from stored settings, then
 * calls the version API synchronously with the constructor's values. It returns the response's
 * versioninfo, or null when the body or field is missing or any exception occurs.
 */
package com.meituan.android.uptodate.task;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.meituan.android.uptodate.net.VersionApiProvider;
import com.meituan.android.uptodate.util.UpdateFileUtils;
import com.meituan.android.uptodate.model.VersionInfo;
import com.meituan.android.uptodate.model.VersionInfoBean;
import com.sankuai.meituan.retrofit2.Response;

public class VersionCheckTask extends AsyncTask<Void, Void, VersionInfo> {
    private Context context;
    private int version;
    private String channel;
    private String name;
    private long sinceTime;
    private long untilTime;
    private boolean readCacheFirst;
    private boolean testEnvironment;

    public VersionCheckTask(@NonNull Context context, int version, String channel, @NonNull String name, long sinceTime, long untilTime, boolean readCacheFirst, boolean testEnvironment) {
        this.context = context;
        this.version = version;
        this.channel = channel;
        this.name = name;
        this.sinceTime = sinceTime;
        this.untilTime = untilTime;
        this.readCacheFirst = readCacheFirst;
        this.testEnvironment = testEnvironment;
    }

    @Override
    protected VersionInfo doInBackground(Void... params) {
        // Stays empty unless readCacheFirst is set, so only a cache-reading request sends a real
        // key.
        String cacheKey = "";
        try {
            if (readCacheFirst) {
                // The read flag is cleared right after the key is fetched and before the request,
                // so it stays cleared even if the request then fails.
                cacheKey = UpdateFileUtils.getCacheKey(context);
                //本次请求后，后续的请求cacheKey全为 “”
                UpdateFileUtils.setReadCache(context, false);
            }
            Response<VersionInfoBean> versionResponse = VersionApiProvider.getService(context, testEnvironment)
                    .getVersionInfo(name, version, channel, cacheKey, sinceTime, untilTime).execute();
            // Each level is checked so that a missing body or versioninfo gives null rather than
            // an exception.
            if (versionResponse != null && versionResponse.body() != null && versionResponse.body().versioninfo != null) {
                return versionResponse.body().versioninfo;
            }
        } catch (Exception ignore) {

        }
        return null;
    }
}
