/*
 * Holds the statistics SDK's one-time setup and identity state. init builds the parameter store,
 * the periodic scheduler and the event reporter, then fills common parameters such as uuid,
 * union_id and localId. Those values are written straight into the store, from a background task,
 * or from id callbacks, and each writer skips the write while the store is missing. A uuid given
 * before init is parked in a static field until init copies it in.
 */
package com.meituan.android.common.statistics;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.meituan.android.common.statistics.cache.SessionInfo;
import com.meituan.android.common.statistics.cache.StrategyCache;
import com.meituan.android.common.statistics.config.StatisticsConfig;
import com.meituan.android.common.statistics.channel.EventReporter;
import com.meituan.android.common.statistics.channel.ParamStore;
import com.meituan.android.common.statistics.config.PeriodicTask;
import com.meituan.android.common.statistics.util.DeviceUtils;
import com.meituan.android.common.unionid.DefaultEnvironment;
import com.meituan.android.common.unionid.UnionIdListener;
import com.meituan.android.common.unionid.UnionIdManager;
import com.meituan.android.common.unionid.UnionIdObserver;
import com.meituan.android.common.unionid.oneid.OneIdManager;
import com.meituan.android.common.unionid.oneid.cache.OneIdListener;
import com.meituan.android.common.unionid.oneid.LocalIdProvider;

/**
 * 统计包初始化外观类
 * 使用静态内部类实现单例
 */
public final class StatisticsCore {
    /**
     * Stays null until init runs, so callers of getEventReporter must initialize first.
     */
    private EventReporter eventReporter;
    private ParamStore paramStore;
    private Context mContext;
    private PeriodicTask scheduler;
    //挂起事件的数量
    private int pendingCount = 0;
    private boolean reportEnabled = true;
    // 自定义UUID
    private String customUuid;
    // 参数存储未就绪时暂存的UUID
    private static String pendingUuid;
    // 防止重复初始化
    private boolean initialized = false;
    // 本地Session管理，用来管理Session开始和结束
    private StrategyCache sessionManager = null;
    //上一次Session的退出时间
    private Long quitTime = System.currentTimeMillis();

    //静态内部类，JVM保证这个类的初始化方式是线程安全的。
    private static class InstanceHolder{
        private static final StatisticsCore instance = new StatisticsCore();
    }

    private StatisticsCore(){
        sessionManager = StrategyCache.getInstance();
    }

    static StatisticsCore getInstance(){
        return InstanceHolder.instance;
    }

    /**
     * Only the first call does any work; later calls with a different context, config or listener
     * are ignored. The store is built first because the background task and the reporter both use
     * it.
     */
    void init(Context context, StatisticsConfig config, final UnionIdListener listener) {
        if (!initialized) {
            mContext = context.getApplicationContext();
            paramStore = new ParamStore(mContext);
            if (!TextUtils.isEmpty(pendingUuid)) {
                paramStore.getParams().put("uuid", pendingUuid);
            }
            scheduler = new PeriodicTask(mContext);
            scheduler.start();
            // The app's request sender fetches the union id for every observer added from now on.
            UnionIdManager.getInstance(mContext).setup(new DefaultEnvironment(mContext), listener);
            //unionId获取可能耗时，放到后台线程执行
            BackgroundBus.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    initUnionId(listener);
                }
            });
            // Created only after the scheduler has started and the store is seeded, because the
            // reporter receives both.
            eventReporter = new EventReporter(mContext, paramStore, config, scheduler);
            // 初始化退出时间
            saveQuitTime(mContext, System.currentTimeMillis());
            // 初始化设备信息
            DeviceUtils.init(mContext);
            initialized = true;
        }
    }

    EventReporter getEventReporter() {
        return eventReporter;
    }

    /**
     * 第一优先级：当前策略中的UUID
     * 第二优先级：业务方自定义的UUID
     * 第三优先级：使用SDK自己的UUID
     * @return uuid
     */
    String getUuid() {
        String uuid;
        SessionInfo sessionInfo = StrategyCache.getInstance().getCurrentStrategy();
        // 有策略且策略中有uuid的情况，使用策略中的uuid
        if (sessionInfo != null) {
            uuid = sessionInfo.getUuid();
            // An empty uuid in the strategy falls through to the lower priorities and is not
            // returned.
            if (!TextUtils.isEmpty(uuid)) {
                return uuid;
            }
        }
        // 业务方自定义的uuid
        if (!TextUtils.isEmpty(customUuid)) {
            uuid = customUuid;
        } else {
            // SDK生成的uuid
            uuid = DeviceUtils.getUuid(mContext);
            // 保证不返回null
            if (uuid == null) {
                uuid = "";
            }
        }
        return uuid;
    }

    void setUuid(String uuid) {
        // 记录自定义UUID，并同步到当前策略
        if (!TextUtils.isEmpty(uuid)) {
            // Empty input is ignored and keeps any earlier custom uuid; the current strategy is
            // overwritten too, so getUuid returns this value at first priority.
            this.customUuid = uuid;
            SessionInfo sessionInfo = StrategyCache.getInstance().getCurrentStrategy();
            if (sessionInfo != null) {
                sessionInfo.setUuid(uuid);
            }
        }
    }

    void updateUuid(String uuid) {
        //更新UUID时也刷新时间
        if (!TextUtils.isEmpty(uuid)) {
            // Before init the store is null, so the value waits in pendingUuid for init to apply.
            if (paramStore == null || paramStore.getParams() == null) {
                pendingUuid = uuid;
            } else {
                paramStore.getParams().put("uuid", uuid);
                // A true condition makes refreshTime return the current time, so quitTime becomes
                // the moment of this update.
                quitTime = refreshTime(quitTime, true);
            }

        }
    }


    String getUnionId() {
        String unionId = null;
        if (paramStore != null && paramStore.getParams() != null) {
            unionId = (String) paramStore.getParams().get("union_id");
        }
        // While no union id is stored, each call registers another observer that writes the id
        // once it arrives; this call still returns an empty string.
        if (TextUtils.isEmpty(unionId))
            UnionIdManager.getInstance(mContext).addListener(new UnionIdObserver() {
                @Override
                public void onUnionIdUpdated(String unionId) {
                    if (!TextUtils.isEmpty(unionId) && paramStore != null && paramStore.getParams() != null) {
                        paramStore.getParams().put("union_id", unionId);
                    }
                }
            });
        return TextUtils.isEmpty(unionId) ? "" : unionId;
    }

    void addUnionIdListener(UnionIdObserver observer) {
        if (observer != null) {
            UnionIdManager.getInstance(mContext).addListener(observer);
        }
    }


    /**
     * 初始化统一身份证Id，在后台线程中调用。
     */
    private void initUnionId(final UnionIdListener listener) {
        //初始化OneId
        OneIdManager oneIdManager = OneIdManager.getInstance(mContext);
        // Runs on the bus thread, so slow id setup does not block the caller of init.
        oneIdManager.init();
        oneIdManager.addListener(new OneIdListener() {
            /**
             * oneid获取完成后回调
             * @param oneId 返回oneid
             */
            @Override
            public void onOneIdChanged(String oneId) {
                // Empty values and the literal text "null" are rejected, so they never overwrite
                // union_id.
                if (!TextUtils.isEmpty(oneId) && paramStore != null && paramStore.getParams() != null && !"null".equals(oneId)) {
                    paramStore.getParams().put("union_id", oneId);
                }
            }
        });

        //获取localId并写入公共参数
        String localId = LocalIdProvider.getLocalId(mContext).replaceAll("\r|\n", "").trim();
        // An id that is empty after removing line breaks and surrounding spaces is not stored.
        if (!TextUtils.isEmpty(localId) && paramStore != null && paramStore.getParams() != null) {
            paramStore.getParams().put("localId", localId);
        }
    }


    private static Long refreshTime(Long timeStamp, boolean condition) {
        if (condition) {
            timeStamp = System.currentTimeMillis();
        }
        return timeStamp;
    }

    /**
     * apply writes asynchronously, so init does not wait on disk.
     */
    private void saveQuitTime(Context context, Long timeStamp) {
        SharedPreferences parameter = context.getSharedPreferences("report_sdk_store", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = parameter.edit();
        editor.putLong("quit_time", timeStamp);
        editor.apply();
    }
}
