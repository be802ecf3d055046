/*
 * HTTP service backed by WNS that can report whether it is usable.
 */
package com.dianping.nvnetwork.wns;

import com.dianping.nvnetwork.http.HttpService;

public interface WnsService extends HttpService {
	/**
	 * 判断与WNS服务器是否可用
	 *
	 */
	boolean isAvailable();
}
