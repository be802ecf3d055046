/*
 * Parameters the host app supplies to statistics: thirteen String getters with no defaults,
 * leaving null handling to implementers.
 */
package com.meituan.android.common.statistics.config;

/**
 * 接入方提供的公共参数
 */
public interface StatisticsConfig {
    String getAppName();

    String getChannel();

    String getLaunchChannel();

    String getLatitude();

    String getLongitude();

    String getPushId();

    String getSubCid();

    String getImsi();

    String getUid();

    String getLoginType();

    String getCityId();

    String getMno();

    String getPs();
}
