/*
 * Registers an environment for periodic config fetching. Each call schedules a task on one shared
 * background thread. The task builds the request params from the env and hands them to the
 * manager. It then reports done or onError to the env's callback and reschedules itself.
 */
package com.meituan.android.common.horn;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 配置注册入口：在后台线程拉取配置，之后每隔 pollDuration 分钟再拉取一次
 */
public class HornSettings {

    /**
     * All registrations share one thread, so fetches for different envs run one after another,
     * never at once.
     */
    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    public static void register(Context context, final HornEnv env, final Map<String, Object> logTags) {
        // A null or disabled env gets no task and no callback.
        if (env == null || !env.isEnabled()) {
            return;
        }
        final HornConfigManager manager = HornConfigManager.getInstance(context.getApplicationContext(), null);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                HornCallback callback = env.getCallback();
                try {
                    Map<String, Object> params = new HashMap<>();
                    params.put("from", env.getConfigType());
                    params.put("token", env.getAppKey());
                    manager.onConfigReceived(new ConfigUpdate(env, params, logTags));
                    // The manager's overTime flag turns a normal return into an error, so the
                    // callback gets onError instead of done.
                    if (manager.overTime) {
                        throw new IOException("config fetch failed");
                    }
                    if (callback != null) {
                        callback.done();
                    }
                } catch (Throwable e) {
                    if (callback != null) {
                        callback.onError(e);
                    }
                }
                // Runs after success and failure alike, so polling continues; a pollDuration of 0
                // or less becomes 1 minute.
                executor.schedule(this, Math.max(1, manager.pollDuration), TimeUnit.MINUTES);
            }
        });
    }
}
