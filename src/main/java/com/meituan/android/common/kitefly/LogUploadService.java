/*
 * Declares the upload endpoint: a POST to fe_perf carrying the request body with a gzip
 * Content-Encoding header, returning an UploadResponse.
 */
package com.meituan.android.common.kitefly;

import com.sankuai.meituan.retrofit2.Call;
import com.sankuai.meituan.retrofit2.RequestBody;
import com.sankuai.meituan.retrofit2.http.Body;
import com.sankuai.meituan.retrofit2.http.Headers;
import com.sankuai.meituan.retrofit2.http.POST;

interface LogUploadService {
    @Headers("Content-Encoding:gzip")
    @POST("fe_perf")
    Call<LogUploader.UploadResponse> postLogData(@Body RequestBody logDataBody);
}
