/*
 * The common contract of the transports: turn one Request into an Observable of its Response.
 */
package com.dianping.nvnetwork.executor;

import com.dianping.nvnetwork.Request;
import com.dianping.nvnetwork.Response;

import rx.Observable;

/**
 * 发送一个请求，发出一个响应
 */
public interface RequestExecutor {
    Observable<Response> execute(Request request);
}
