/*
 * Declares a Retrofit call that posts the given map as form-encoded fields to api/v1/auth; the
 * response body is typed as Object.
 */
package com.meituan.android.mtnb.basicBusiness.core.service;

import com.sankuai.meituan.retrofit2.Call;
import com.sankuai.meituan.retrofit2.http.FieldMap;
import com.sankuai.meituan.retrofit2.http.FormUrlEncoded;
import com.sankuai.meituan.retrofit2.http.POST;

import java.util.Map;

public interface CheckAuthorityService {

    @FormUrlEncoded
    @POST("api/v1/auth")
    Call<Object> getCheckAuthority(@FieldMap Map<String, String> map);
}
