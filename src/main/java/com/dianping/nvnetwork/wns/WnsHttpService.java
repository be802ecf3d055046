/*
 * Forwards HTTP requests to a WnsService implementation loaded once by reflection, answering with
 * an error response when none was loaded.
 */
package com.dianping.nvnetwork.wns;

import com.dianping.nvnetwork.Request;
import com.dianping.nvnetwork.Response;
import com.dianping.nvnetwork.http.HttpService;

import rx.Observable;

public class WnsHttpService implements HttpService {
	private static WnsService impl;
	static {
		try {
			// A missing class or another type leaves impl null instead of failing class loading.
			Object implObj = Class.forName("com.dianping.wnsnetwork.WnsHttpServiceImpl").newInstance();
			if (implObj instanceof WnsService) {
				impl = (WnsService)implObj;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean isAvailable() {
		return impl != null && impl.isAvailable();
	}

	@Override
	public Observable<Response> exec(Request request) {
		// Without an implementation, exec emits one response with status -258.
		return impl != null ? impl.exec(request) :
			Observable.just(new Response.Builder()
				.setStatusCode(-258)
				.setTag("WnsHttpService Not Available !")
				.build());
	}
}
