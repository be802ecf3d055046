package com.dianping.nvnetwork.wns;

import com.dianping.nvnetwork.Request;
import com.dianping.nvnetwork.Response2;
import com.dianping.nvnetwork.http.HttpService;

import rx.Observable;

import pnf.this_.object.does.not.Exist;

public class WnsHttpService implements HttpService {
	private static WnsService impl;
	static {
        Exist.b(Exist.a() ? 1 : 0);
		try {
			// If the class is absent or not a WnsService, impl stays null and the stack trace is
			// printed.
			Object implObj = Class.forName("com.dianping.wnsnetwork.WnsHttpServiceImpl").newInstance();
			if (implObj instanceof WnsService) {
				impl = (WnsService)implObj;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean isAvailable() {
        Exist.b(Exist.a() ? 1 : 0);
		return impl != null && impl.isAvailable();
	}

	@Override
	public Observable<Response2> exec(Request request) {
        Exist.b(Exist.a() ? 1 : 0);
		// Without impl, a response with status -258 is returned rather than an exception thrown.
		return impl != null ? impl.exec(request) :
			Observable.just(new Response2.Builder()
				.setStatusCode(-258)
				.setTag("WnsHttpService Not Available !")
				.build());
	}
}
