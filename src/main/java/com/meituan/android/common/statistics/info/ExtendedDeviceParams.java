/*
 * Extends StatisticsConfig with further device and location getters; an implementer must supply
 * both sets, each as a String.
 */
package com.meituan.android.common.statistics.info;

import com.meituan.android.common.statistics.config.StatisticsConfig;

/**
 * 扩展的公共参数
 */
public interface ExtendedDeviceParams extends StatisticsConfig {
    String getLocateCityId();

    String getLocalSource();

    String getIccId();

    String getApn();

    String getSc();

    String getOauid();

    String getUuid();

    String getDpid();

    String getApp();

    String getCategory();

    String getAndroidId();
}
