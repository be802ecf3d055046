/*
 * Declares the POST to the fe_perf path for an already compressed body, with a Content-Encoding
 * gzip header, and Gson decodes the reply into UploadResponse.
 */
package com.meituan.android.common.babel.network;

import com.sankuai.meituan.retrofit2.Call;
import com.sankuai.meituan.retrofit2.RequestBody;
import com.sankuai.meituan.retrofit2.http.Body;
import com.sankuai.meituan.retrofit2.http.Headers;
import com.sankuai.meituan.retrofit2.http.POST;

interface LogUploadService {

    @POST("fe_perf")
    @Headers("Content-Encoding:gzip")
    Call<LogUploader.UploadResponse> postLogData(@Body RequestBody body);

}
