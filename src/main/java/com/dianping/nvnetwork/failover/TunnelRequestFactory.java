/*
 * A RequestExecutor that hands each request to a new FailoverSubscriber over the http, tunnel and
 * fallback executors it was built with. Tunnel and fallback are prepared as soon as execute is
 * called, but the channels start only when the returned Observable is subscribed.
 */
package com.dianping.nvnetwork.failover;

import com.dianping.nvnetwork.Request;
import com.dianping.nvnetwork.Response;
import com.dianping.nvnetwork.executor.RequestExecutor;
import com.dianping.nvnetwork.executor.http.HttpExecutor;
import com.dianping.nvnetwork.fallback.impl.FallbackExecutor;
import com.dianping.nvnetwork.tunnel.TunnelExecutor;

import rx.Observable;

public class TunnelRequestFactory
  implements RequestExecutor
{
  private HttpExecutor httpExecutor;
  private TunnelExecutor tunnel;
  private FallbackExecutor fallbackExecutor;

  public TunnelRequestFactory(HttpExecutor httpExecutor, TunnelExecutor tunnel, FallbackExecutor fallbackExecutor)
  {
    this.httpExecutor = httpExecutor;
    this.tunnel = tunnel;
    this.fallbackExecutor = fallbackExecutor;
  }

  @Override
  public Observable<Response> execute(Request request) {
    this.tunnel.prepareTunnel();
    this.fallbackExecutor.prepareFallback();
    // A fresh instance per call keeps channel states, timers and the finished flag separate
    // between requests.
    return Observable.create(new FailoverSubscriber(request, this.httpExecutor, this.tunnel, this.fallbackExecutor));
  }
}
