/*
 * Keeps one process-wide manager that obtains the oneId from a server and hands it to listeners on
 * the main thread. init returns at once when a cached id exists and isOneDayElapsed is false for
 * its stored time. Otherwise a new thread posts DefaultDeviceInfo JSON through NetworkHandler, and
 * a success updates OneIdCache and notifies every registered listener. Separately, the static
 * getLocalId and setLocalId read and write a local id through other installed apps' OneIdProvider.
 */
package com.meituan.android.common.unionid.oneid;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.meituan.android.common.unionid.oneid.cache.OneIdCache;
import com.meituan.android.common.unionid.oneid.cache.OneIdListener;
import com.meituan.android.common.unionid.oneid.cache.OneIdProvider;
import com.meituan.android.common.unionid.oneid.deviceinfo.DefaultDeviceInfo;
import com.meituan.android.common.unionid.oneid.network.NetworkHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * oneId：缓存缺失或超过一天时把设备信息发给服务端，缓存返回的 id 并通知监听
 */
public class OneIdManager {

    static final String SERVER_URL = "http://oneid.example/api/oneid";

    /**
     * Created by the first getInstance call, which is synchronized so two threads cannot build two
     * managers.
     */
    private static OneIdManager instance;
    /**
     * The application context, so the singleton holds no Activity.
     */
    private final Context context;
    /**
     * Bound to the main looper, so every listener callback runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * CopyOnWriteArrayList lets notifyListeners iterate on the network callback's thread while
     * addListener adds from another, with no lock.
     */
    private final List<OneIdListener> listeners = new CopyOnWriteArrayList<>();

    private OneIdManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized OneIdManager getInstance(Context context) {
        if (instance == null) {
            instance = new OneIdManager(context);
        }
        return instance;
    }

    public void init() {
        final OneIdCache cache = OneIdCache.getInstance(context);
        // A fetch happens when the cache is empty or when isOneDayElapsed reports the stored time
        // as old. Example: with an id cached and isOneDayElapsed false, init returns here without
        // a request.
        if (!TextUtils.isEmpty(cache.getOneId()) && !LocalIdProvider.isOneDayElapsed(cache.getLastTime())) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Device info is gathered on the new thread, not the caller's.
                String info = new DefaultDeviceInfo(context).getInfoJson().toString();
                new NetworkHandler().sendRequest(SERVER_URL, info, new NetworkHandler.Callback() {
                    @Override
                    public void onSuccess(String oneId) {
                        // The id and its time reach the cache before listeners are told, so a
                        // listener added afterwards also gets this id from the cache.
                        cache.setOneId(oneId);
                        cache.setLastTime(System.currentTimeMillis());
                        notifyListeners(oneId);
                    }

                    @Override
                    public void onError() {
                        // the cached id, if any, stays
                    }
                }, "POST");
            }
        }, "OneIdManager").start();
    }

    /** A listener added when an id is already cached gets it at once. */
    public void addListener(OneIdListener listener) {
        // Adding before reading the cache means a fetch finishing in between may deliver the id
        // twice, but it cannot skip this listener.
        listeners.add(listener);
        String cached = OneIdCache.getInstance(context).getOneId();
        if (!TextUtils.isEmpty(cached)) {
            deliver(listener, cached);
        }
    }

    private void notifyListeners(String oneId) {
        for (OneIdListener listener : listeners) {
            deliver(listener, oneId);
        }
    }

    /**
     * Each delivery is posted to the main thread, so callbacks run later, in posting order.
     */
    private void deliver(final OneIdListener listener, final String oneId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onOneIdChanged(oneId);
            }
        });
    }

    /** 通过其他应用的 OneIdProvider 共享本地 id: the local id the first other app that has one shares. */
    public static String getLocalId(Context context) {
        // Asks each other installed app's provider in package-manager order and returns the first
        // non-empty id. Errors are logged and the next app is tried; if no app answers, the result
        // is an empty string.
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            if (context.getPackageName().equals(info.packageName)) {
                continue;
            }
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(OneIdProvider.buildUri(info.packageName, OneIdProvider.QUERY_LOCAL_ID),
                        null, null, null, null);
                if (cursor != null && cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0))) {
                    return cursor.getString(0);
                }
            } catch (Exception e) {
                Log.e("OneIdManager", "query local id: ", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return "";
    }

    /** Gives the local id to every other app's provider. */
    public static void setLocalId(Context context, String localId) {
        // The id goes under the key localId. A failure for one app is logged and the loop
        // continues with the rest.
        ContentValues values = new ContentValues();
        values.put("localId", localId);
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            if (context.getPackageName().equals(info.packageName)) {
                continue;
            }
            try {
                context.getContentResolver().update(OneIdProvider.buildUri(info.packageName, OneIdProvider.SAVE_LOCAL_ID), values, null, null);
            } catch (Exception e) {
                Log.e("OneIdManager", "save local id: ", e);
            }
        }
    }
}
