/*
 * Declares the two calls to the config service: a GET that returns the raw config body, and a POST
 * of log data.
 */
package com.meituan.android.common.horn;

import com.sankuai.meituan.retrofit2.Call;
import com.sankuai.meituan.retrofit2.RequestBody;
import com.sankuai.meituan.retrofit2.ResponseBody;
import com.sankuai.meituan.retrofit2.http.Body;
import com.sankuai.meituan.retrofit2.http.GET;
import com.sankuai.meituan.retrofit2.http.HeaderMap;
import com.sankuai.meituan.retrofit2.http.Headers;
import com.sankuai.meituan.retrofit2.http.POST;
import com.sankuai.meituan.retrofit2.http.QueryMap;

import java.util.Map;

/**
 * 配置中心接口
 */
interface HornService {

    /**
     * Query params and headers both come from the caller's maps, unchanged.
     */
    @GET("horn/config")
    Call<ResponseBody> loadBabelConfig(@QueryMap Map<String, Object> params, @HeaderMap Map<String, String> headers);

    /**
     * This static header is sent with every report request, whatever the body.
     */
    @Headers("Content-Encoding: gzip")
    @POST("horn/report")
    Call<HornConfigManager.LogUploadResponse> postLogData(@Body RequestBody body);
}
