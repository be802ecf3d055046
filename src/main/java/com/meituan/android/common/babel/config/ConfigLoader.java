/*
 * Fetches the server sampling configuration in up to three attempts and keeps only the robust
 * sample rate in a Java-serialized cache file. fetchConfig drives the flow. On HTTP 200 it first
 * calls compareWithCache, which reads the old cached value through loadCachedConfig and sets
 * sampleChanged, and only then lets saveToCache overwrite the file, so the comparison must come
 * before the save. When the loop ends without a 200, the cached value is returned instead, rebuilt
 * into the nested PerfConfig shape.
 */
package com.meituan.android.common.babel.config;

import android.content.Context;

import com.sankuai.meituan.retrofit2.Call;
import com.sankuai.meituan.retrofit2.Response;
import com.sankuai.meituan.retrofit2.Retrofit;
import com.sankuai.meituan.retrofit2.callfactory.urlconnection.UrlConnectionCallFactory;
import com.sankuai.meituan.retrofit2.converter.gson.GsonConverterFactory;
import com.sankuai.meituan.retrofit2.raw.RawCall;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.nio.channels.FileLock;

/**
 * 用来访问服务端配置
 * 获取配置时会与本地缓存比较，检查采样率是否有变化
 */
public class ConfigLoader {

    private final LoadConfigService service;
    /**
     * Field initializers run before the constructor body, so this factory is already non-null when
     * the Retrofit instance is built below.
     */
    private RawCall.Factory callFactory = UrlConnectionCallFactory.create();
    private File cacheFile;

    public ConfigLoader(Context context) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://config.example/")
                .callFactory(callFactory)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        this.service = retrofit.create(LoadConfigService.class);
        // The fixed name under the app cache directory means every ConfigLoader of the app reads
        // and writes the same file, and the file locks in saveToCache and loadCachedConfig are
        // taken on it.
        this.cacheFile = new File(context.getCacheDir(), "babel_config");
    }

    /**
     * 重试次数
     */
    private int retryCount() {
        // With the do-while in fetchConfig this allows at most three requests, each followed by a
        // 500 ms pause unless it returned 200.
        return 3;
    }


    /**
     * 重试休眠时间
     */
    private void sleepBeforeRetry() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            // An interrupt only ends the pause early, and the retry loop goes on.
            e.printStackTrace();
        }
    }

    /**
     * 获取config
     */
    public PerfConfig fetchConfig() {
        PerfConfig response = null;
        int retry = retryCount();
        int statusCode = -1;
        // Each pass executes a clone, because a Retrofit call can be executed only once, and this
        // template itself is never executed.
        Call<PerfConfig> call = service.loadPerfConfig();
        do {
            try {
                call = call.clone();
                Response<PerfConfig> rsp = call.execute();
                // A null response ends fetching with an empty PerfConfig and skips the cache
                // fallback, while the finally block still counts the attempt and pauses before the
                // return completes.
                if (rsp == null) {
                    response = new PerfConfig();
                    return response;
                }
                statusCode = rsp.code();

                if (statusCode == HttpURLConnection.HTTP_OK) {
                    if (rsp.body() == null) {
                        response = new PerfConfig();
                        return response;
                    } else {
                        response = rsp.body();
                    }

                    // If comparing or saving throws, there is no break and the request repeats
                    // while attempts remain; statusCode is 200, so there is no pause and no cache
                    // fallback, and the server value is returned.
                    try {
                        //比较本地缓存的配置和服务端的配置，如果不同需要在返回的数据中打上标记
                        compareWithCache(response);
                        //将新的配置写入到缓存
                        saveToCache(response);
                        break;
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                } else if (statusCode >= 500) {
                    // 服务端出错，不再重试
                    break;
                } else {
                    //其他错误，进行重试
                }
            } catch (Throwable e) {
                // An exception from execute leaves statusCode as it was, for example -1 on the
                // first attempt, so a pause and a further attempt follow.
                e.printStackTrace();
            } finally {
                // Runs on every exit from the try, including the returns and breaks, so a 5xx
                // break still pauses 500 ms before falling back to the cache.
                retry--;
                if (statusCode != HttpURLConnection.HTTP_OK) {
                    sleepBeforeRetry();
                }
            }

        } while (retry > 0);

        // For example, three 404 replies leave statusCode at 404, so the cached sample rate is
        // returned with sampleChanged false.
        if (statusCode != HttpURLConnection.HTTP_OK) {
            // 请求失败时读取本地保存的配置项
            response = loadCachedConfig();
        }

        return response;
    }

    /**
     * 比较本地缓存和服务器
     */
    private void compareWithCache(PerfConfig serverConfig) {
        //读取缓存中的配置
        PerfConfig cachedConfig = loadCachedConfig();
        // sampleChanged is set only when both configs carry a non-null robust sample rate.
        // Otherwise it keeps its default false, for example on the first run, when
        // loadCachedConfig returns a skeleton holding a null value.
        if (cachedConfig != null && cachedConfig.androidConfig != null && cachedConfig.androidConfig.sampleRate != null && cachedConfig.androidConfig.sampleRate.robust != null && cachedConfig.androidConfig.sampleRate.robust.sampleRate != null
                && serverConfig != null && serverConfig.androidConfig != null && serverConfig.androidConfig.sampleRate != null && serverConfig.androidConfig.sampleRate.robust != null && serverConfig.androidConfig.sampleRate.robust.sampleRate != null) {
            // Uses Object.equals on the decoded values: a cached 0.5 and a server 0.5 give false,
            // while 0.5 and 0.1 give true.
            if (cachedConfig.androidConfig.sampleRate.robust.sampleRate.equals(serverConfig.androidConfig.sampleRate.robust.sampleRate)) {
                serverConfig.sampleChanged = false;
            } else {
                serverConfig.sampleChanged = true;
            }
        }
    }

    /**
     * 保存配置到缓存文件
     *
     * @param config 新配置
     */
    private void saveToCache(PerfConfig config) {
        try {
            // The file holds exactly one serialized object, the latest robust sample rate, which
            // loadCachedConfig reads back with a single readObject.
            if (cacheFile.exists()) {
                cacheFile.delete();
            }
            cacheFile.createNewFile();
            FileOutputStream fos = new FileOutputStream(cacheFile);
            ObjectOutputStream out = new ObjectOutputStream(fos);
            FileLock lock = fos.getChannel().lock();
            // If androidConfig or a nested node is null, this line throws, and the catch deletes
            // the file, so loadCachedConfig then sees no cache.
            out.writeObject(config.androidConfig.sampleRate.robust.sampleRate);
            lock.release();
            fos.close();
        } catch (Throwable e) {
            if (cacheFile.exists()) {
                cacheFile.delete();
            }
        }
    }

    /**
     * 加载缓存的config
     */
    public PerfConfig loadCachedConfig() {
        PerfConfig response;
        try {
            response = new PerfConfig();
            response.androidConfig = new PerfConfig.AndroidConfig();
            response.androidConfig.sampleRate = new PerfConfig.RobustConfig();
            response.androidConfig.sampleRate.robust = new PerfConfig.SampleRateHolder();

            // Without a cache file, the skeleton is returned with a null sample rate, which
            // compareWithCache treats as no change.
            if (cacheFile.exists()) {
                FileInputStream fis = new FileInputStream(cacheFile);
                ObjectInputStream in = new ObjectInputStream(fis);
                // Takes a shared lock over the whole file, against the exclusive lock saveToCache
                // holds while writing.
                FileLock lock = fis.getChannel().tryLock(0, Long.MAX_VALUE, true);
                Object obj = in.readObject();
                response.androidConfig.sampleRate.robust.sampleRate = obj;
                lock.release();
                fis.close();

            }
        } catch (Throwable e) {
            // Any read failure yields a PerfConfig with a null androidConfig, unlike the skeleton
            // returned when the file is absent.
            response = new PerfConfig();
        }
        return response;
    }

}
