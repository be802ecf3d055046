package com.dianping.nvnetwork.executor;

import com.dianping.nvnetwork.Request;
import com.dianping.nvnetwork.Response2;

import rx.Observable;

/**
 * 发送一个请求，发出一个响应
 */
public interface RequestExecutor {
    Observable<Response2> execute(Request request);
}
