/*
 * Holds the Gson-decoded server sampling configuration, nested as android, then samplerate, then
 * robust, then sample_rate. It also carries a sampleChanged flag that ConfigLoader sets after
 * comparing with its cache.
 */
package com.meituan.android.common.babel.config;

import com.google.gson.annotations.SerializedName;

/**
 * 服务端下发的性能采样配置
 */
public class PerfConfig {

    @SerializedName("android")
    public AndroidConfig androidConfig;

    /**
     * 标识采样比例是否发生变化
     */
    public boolean sampleChanged;

    /**
     * 一级：Android节点
     */
    public static class AndroidConfig {

        @SerializedName("samplerate")
        public RobustConfig sampleRate;
    }

    /**
     * 二级：包含robust节点
     */
    public static class RobustConfig {

        @SerializedName("robust")
        public SampleRateHolder robust;
    }

    /**
     * robust下的采样率
     */
    public static class SampleRateHolder {

        /**
         * Typed as Object, so any JSON value decodes here; ConfigLoader compares it with equals
         * and serializes it as-is into its cache file.
         */
        @SerializedName("sample_rate")
        public Object sampleRate;
    }
}
