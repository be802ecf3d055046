/*
 * The contract for running one Request and emitting its Response as an Observable.
 */
package com.dianping.nvnetwork.http;

import com.dianping.nvnetwork.Request;
import com.dianping.nvnetwork.Response;

import rx.Observable;

/**
 * 执行一个请求，发出一个响应
 */
public interface HttpService {
    Observable<Response> exec(Request request);
}
