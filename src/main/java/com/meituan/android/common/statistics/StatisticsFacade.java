/*
 * Static entry points that forward to the single StatisticsCore. initialize and initSimple both
 * end in init with no config and a default union id listener.
 */
package com.meituan.android.common.statistics;

import android.content.Context;

import com.meituan.android.common.statistics.config.StatisticsConfig;
import com.meituan.android.common.statistics.channel.SessionData;
import com.meituan.android.common.unionid.DefaultUnionIdListener;
import com.meituan.android.common.unionid.UnionIdListener;
import com.meituan.android.common.unionid.UnionIdObserver;

public class StatisticsFacade {
    private static Context appContext;

    /**
     * 带统计SDK设置的初始化方法
     */
    @Deprecated
    public static void init(Context context, StatisticsConfig config, UnionIdListener preInitListener) {
        appContext = context.getApplicationContext();
        // Only the first call takes effect in the core, though appContext is reassigned on every
        // call.
        StatisticsCore.getInstance().init(context, config, preInitListener);
    }

    /**
     * 简易初始化方法，无其余参数
     * 使用默认的UnionId监听器
     */
    @Deprecated
    public static void initSimple(Context context) {
        init(context, null, new DefaultUnionIdListener());
    }

    public static void initialize(Context context) {
        initSimple(context);
    }

    /**
     * 获取session数据
     */
    public static SessionData getSessionData() {
        String uuid = getUuid();
        // Needs prior initialization, because the reporter exists only after init; the channel is
        // looked up by the uuid the core resolves.
        return StatisticsCore.getInstance().getEventReporter().getChannel(uuid);
    }

    /**
     * 获取 UUID
     */

    public static String getUuid() {
        return StatisticsCore.getInstance().getUuid();
    }

    /**
     * 设置 UUID
     */
    public static void setUuid(String uuid) {
        StatisticsCore.getInstance().setUuid(uuid);
    }

    /**
     * 更新公共参数中的UUID，ParamStore未初始化时先暂存
     */
    public static void updateUuid(String uuid) {
        // The class lock serializes uuid updates made through this facade, so two callers cannot
        // interleave the choice between writing and parking.
        synchronized (StatisticsFacade.class) {
            StatisticsCore.getInstance().updateUuid(uuid);
        }
    }

    /**
     * 获取统一身份Id，尚未获取到时返回空字符串
     */
    public static String getUnionId() {
        // Never returns null; an empty result means the id has not arrived yet.
        return StatisticsCore.getInstance().getUnionId();
    }

    /**
     * 添加unionid获取成功的回调
     */
    public static void addUnionIdListener(UnionIdObserver observer) {
        StatisticsCore.getInstance().addUnionIdListener(observer);
    }
}
