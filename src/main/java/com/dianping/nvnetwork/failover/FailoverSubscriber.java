/*
 * Sends one request over up to three channels (tunnel, http and fallback) and emits a Response to
 * the subscriber. When the tunnel is enabled and the request is streamed or is not POST, PUT or
 * DELETE, the channels race. The tunnel starts at once; http starts when its hold timer fires or
 * the tunnel fails; fallback starts when its own timer, armed when http starts, fires or http
 * fails. The first success is emitted, and a failure is emitted on overall timeout, on a retryable
 * tunnel failure, or once all three channels are marked failed. Otherwise the request runs
 * synchronously through the tunnel executor and, for certain status codes, again through http.
 * Channel start-up is serialized on lock, emission and reporting on the instance itself, and
 * finished blocks a second emission.
 */
package com.dianping.nvnetwork.failover;

import com.dianping.nvnetwork.NVNetworkMonitor;
import com.dianping.nvnetwork.NetworkConfig;
import com.dianping.nvnetwork.Request;
import com.dianping.nvnetwork.Response;
import com.dianping.nvnetwork.executor.RequestExecutor;
import com.dianping.nvnetwork.util.UrlUtils;
import com.dianping.monitor.MonitorReporter;

import rx.functions.Func1;
import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

class FailoverSubscriber
  implements Observable.OnSubscribe<Response>
{
  private Request request;
  private Subscriber<Response> httpSubscriber;
  private Subscriber<Response> tunnelSubscriber;
  private Subscriber<Response> fallbackSubscriber;
  /**
   * Substitute result with status -170, used by the blocking path when an executor errors or
   * completes without emitting.
   */
  private Response innerErrorResponse;
  /**
   * Guards channel start-up in the racing path so each executor runs at most once; a start time of
   * 0 means that channel has not begun.
   */
  private final Object lock = new Object();
  private volatile long httpStartTime;
  private volatile long tunnelStartTime;
  private volatile long fallbackStartTime;
  /**
   * Set once by finish; emitSuccess and emitFailure check it, so only the first outcome reaches
   * the subscriber.
   */
  private boolean finished = false;

  private Response successResponse;
  /**
   * Most recent failed response, or the overall-timeout response; this is what emitFailure sends.
   */
  private Response lastError;
  /**
   * Set when a failed tunnel response carries retryable, which lets emitFailure end the request
   * without waiting for http or fallback.
   */
  private boolean retryable;
  private Response httpResponse;
  private Response tunnelResponse;
  private Response fallbackResponse;
  // channel states: 0 not started, 1 running, 3 succeeded, -1 failed
  private int httpState;
  private int tunnelState;
  private int fallbackState;
  private boolean overallTimedOut;
  /**
   * A cold timer: nothing runs until call subscribes it when the tunnel starts, and its delay is
   * read from NetworkConfig when this object is constructed. When it fires, it starts http unless
   * a tunnel failure already did. At the same moment it either arms the fallback timer or, for
   * URLs that skip fallback, marks fallback failed so the all-failed check can still pass.
   */
  private Observable httpTimeout = Observable.timer(getHttpTimeout(), TimeUnit.MILLISECONDS).map(new Func1()
  {
    @Override
    public Object call(Object o)
    {
      synchronized (FailoverSubscriber.this.lock) {
        // A zero start time means no tunnel failure has started http yet; checking this under lock
        // keeps the two start paths from both running the executor.
        if (FailoverSubscriber.this.httpStartTime == 0L) {
          FailoverSubscriber.this.httpStartTime = FailoverSubscriber.this.now();
          FailoverSubscriber.this.httpState = 1;
          if (UrlUtils.skipFallback(FailoverSubscriber.this.request.url())) {
            FailoverSubscriber.this.fallbackState = -1;
          }
          else {
            FailoverSubscriber.this.fallbackTimeoutSubscription = FailoverSubscriber.this.fallbackTimeout.subscribe();
          }

          FailoverSubscriber.this.httpSubscriber = new HttpObserver();
          FailoverSubscriber.this.httpExecutor.execute(FailoverSubscriber.this.request).subscribeOn(Schedulers.io()).observeOn(Schedulers.computation()).subscribe(FailoverSubscriber.this.httpSubscriber);
        }
      }

      return Integer.valueOf(0);
    }
  }).observeOn(Schedulers.computation());
  /**
   * Armed when http starts; after the fallback hold delay it starts fallback unless an http
   * failure already did.
   */
  private Observable fallbackTimeout = Observable.timer(getFallbackTimeout(), TimeUnit.MILLISECONDS).map(new Func1()
  {
    @Override
    public Object call(Object o)
    {
      synchronized (FailoverSubscriber.this.lock) {
        if (FailoverSubscriber.this.fallbackStartTime == 0L) {
          FailoverSubscriber.this.fallbackStartTime = FailoverSubscriber.this.now();
          FailoverSubscriber.this.fallbackState = 1;
          FailoverSubscriber.this.fallbackSubscriber = new FallbackObserver();
          FailoverSubscriber.this.fallbackExecutor.execute(FailoverSubscriber.this.request).subscribeOn(Schedulers.io()).observeOn(Schedulers.computation()).subscribe(FailoverSubscriber.this.fallbackSubscriber);
        }
      }

      return Integer.valueOf(0);
    }
  }).observeOn(Schedulers.computation());
  private Subscription overallTimeoutSubscription;
  private Subscription httpTimeoutSubscription;
  private Subscription fallbackTimeoutSubscription;
  private Subscriber<? super Response> subscriber;
  private RequestExecutor httpExecutor;
  private RequestExecutor tunnelExecutor;
  private RequestExecutor fallbackExecutor;

  FailoverSubscriber(Request request, RequestExecutor httpExecutor, RequestExecutor tunnelExecutor, RequestExecutor fallbackExecutor)
  {
    this.request = request;
    this.httpExecutor = httpExecutor;
    this.tunnelExecutor = tunnelExecutor;
    this.fallbackExecutor = fallbackExecutor;
    this.innerErrorResponse = new Response.Builder().setStatusCode(-170).setTag("inner error 01").build();
  }

  private int getHttpTimeout()
  {
    return NetworkConfig.getInstance().getCipHoldTimeout();
  }

  private int getFallbackTimeout()
  {
    return NetworkConfig.getInstance().getUdpHoldTimeout();
  }

  private long now()
  {
    return System.currentTimeMillis();
  }

  /**
   * Stops every channel and timer that was started; the null checks cover those never created,
   * e.g. fallback when its timer never fired.
   */
  private void recycle()
  {
    if ((this.tunnelSubscriber != null) && (!this.tunnelSubscriber.isUnsubscribed())) {
      this.tunnelSubscriber.unsubscribe();
    }

    if ((this.httpSubscriber != null) && (!this.httpSubscriber.isUnsubscribed())) {
      this.httpSubscriber.unsubscribe();
    }

    if ((this.fallbackSubscriber != null) && (!this.fallbackSubscriber.isUnsubscribed())) {
      this.fallbackSubscriber.unsubscribe();
    }

    if ((this.httpTimeoutSubscription != null) && (!this.httpTimeoutSubscription.isUnsubscribed())) {
      this.httpTimeoutSubscription.unsubscribe();
    }

    if ((this.fallbackTimeoutSubscription != null) && (!this.fallbackTimeoutSubscription.isUnsubscribed())) {
      this.fallbackTimeoutSubscription.unsubscribe();
    }

    if ((this.overallTimeoutSubscription != null) && (!this.overallTimeoutSubscription.isUnsubscribed())) {
      this.overallTimeoutSubscription.unsubscribe();
    }
  }

  private void emitSuccess(Subscriber<? super Response> subscriber)
  {
    // Uses the same monitor as emitFailure and finish, so a success and a failure arriving
    // together cannot both pass the finished check; recycle then cancels the other channels.
    synchronized (this) {
      if (!this.finished) {
        // Source is set to 2 whichever channel succeeded.
        this.successResponse.source = 2;
        subscriber.onNext(this.successResponse);
        subscriber.onCompleted();
        recycle();
        finish();
      }
    }
  }

  private void emitFailure(Subscriber<? super Response> subscriber)
  {
    synchronized (this) {
      // Emits only when nothing more can be awaited: the overall timer fired, a tunnel failure was
      // marked retryable, or all three channels are at -1. One channel failing while another is
      // still at 0 or 1 leaves the request open.
      if ((!this.finished) && ((this.overallTimedOut) || (this.retryable) || ((this.httpState == -1) && (this.tunnelState == -1) && (this.fallbackState == -1))))
      {
        // Channels that failed only through onError leave lastError unset, so a generic -170
        // response is built.
        if (this.lastError == null) {
          this.lastError = new Response.Builder().setStatusCode(-170).setTag("Fail").build();
        }

        this.lastError.source = 2;
        subscriber.onNext(this.lastError);
        subscriber.onCompleted();
        recycle();
        finish();
      }
    }
  }

  private void finish()
  {
    // Reports one attempt per channel: a channel still running is reported as -171, a succeeded
    // one with the success status, and a failed one with its recorded response status or -170. A
    // channel still at state 0 is not reported.
    synchronized (this) {
      if (!this.finished) {
        this.finished = true;
        if (this.tunnelState == 1)
          reportAttempt(1, this.tunnelStartTime, -171, "");
        else if (this.tunnelState == 3)
          reportAttempt(1, this.tunnelStartTime, this.successResponse != null ? this.successResponse.getStatusCode() : 0, "");
        else if (this.tunnelState == -1) {
          reportAttempt(1, this.tunnelStartTime, this.tunnelResponse != null ? this.tunnelResponse.getStatusCode() : -170, "");
        }

        if (this.httpState == 1)
          reportAttempt(0, this.httpStartTime, -171, "");
        else if (this.httpState == 3)
          reportAttempt(0, this.httpStartTime, this.successResponse != null ? this.successResponse.getStatusCode() : 0, "");
        else if (this.httpState == -1) {
          reportAttempt(0, this.httpStartTime, this.httpResponse != null ? this.httpResponse.getStatusCode() : -170, "");
        }

        // A fallback set to -1 only because the URL skips fallback never ran, so that case is not
        // reported.
        if (this.fallbackState == 1)
          reportAttempt(3, this.fallbackStartTime, -171, "");
        else if (this.fallbackState == 3)
          reportAttempt(3, this.fallbackStartTime, this.successResponse != null ? this.successResponse.getStatusCode() : 0, "");
        else if ((this.fallbackState == -1) && (!UrlUtils.skipFallback(this.request.url())))
          reportAttempt(3, this.fallbackStartTime, this.fallbackResponse != null ? this.fallbackResponse.getStatusCode() : -170, "");
      }
    }
  }

  @Override
  public void call(Subscriber<? super Response> subscriber)
  {
    // Kept for the timer and observer callbacks, which emit to this subscriber rather than to a
    // parameter.
    this.subscriber = subscriber;
    if (!subscriber.isUnsubscribed()) {
      // When the overall timer fires, it replaces lastError with a -172 response and forces
      // emitFailure; if a result was already emitted, finished makes that emission a no-op.
      this.overallTimeoutSubscription = Observable.timer(getOverallTimeout(), TimeUnit.MILLISECONDS).map(new Func1()
      {
        @Override
        public Object call(Object o) {
          FailoverSubscriber.this.lastError = new Response.Builder().setStatusCode(-172).setTag("cip tunnel timeout.").build();

          FailoverSubscriber.this.overallTimedOut = true;
          FailoverSubscriber.this.emitFailure(FailoverSubscriber.this.subscriber);
          return Integer.valueOf(0);
        }
      }).observeOn(Schedulers.computation()).subscribe();
      // Example: a GET with tunnel enabled takes the racing path; a POST that is not streamed, or
      // any request with tunnel disabled, takes the blocking path below, which still tries the
      // tunnel executor first.
      if ((this.request.isEnableTunnel()) && ((this.request.isUseStream()) || ((!this.request.method().equals("POST")) && (!this.request.method().equals("PUT")) && (!this.request.method().equals("DELETE")))))
      {
        this.tunnelSubscriber = new TunnelObserver();
        this.tunnelStartTime = now();
        this.tunnelState = 1;
        // Arms the http hold timer; if the tunnel succeeds first, recycle cancels it and http
        // never starts.
        this.httpTimeoutSubscription = this.httpTimeout.subscribe();
        this.tunnelExecutor.execute(this.request).subscribeOn(Schedulers.io()).observeOn(Schedulers.computation()).subscribe(this.tunnelSubscriber);
      }
      else {
        long start = now();
        // Blocks the subscribing thread until the tunnel produces its first item; an error and an
        // empty completion both yield innerErrorResponse.
        Response temp = (Response)this.tunnelExecutor.execute(this.request).onErrorReturn(new Func1()
        {
          @Override
          public Object call(Object e) {
            return FailoverSubscriber.this.innerErrorResponse;
          }
        }).subscribeOn(Schedulers.io()).observeOn(Schedulers.computation()).toBlocking().firstOrDefault(this.innerErrorResponse);

        temp.source = 2;
        // The tunnel attempt is reported here because finish is never called on this path.
        reportAttempt(1, start, temp.getStatusCode(), "");

        // Example: -154 sends the request again over http, while the -170 of innerErrorResponse
        // does not, so a tunnel exception ends the request here.
        boolean isRetryable = isRetryable(temp.getStatusCode());
        if (isRetryable) {
          start = now();
          temp = (Response)this.httpExecutor.execute(this.request).onErrorReturn(new Func1()
          {
            @Override
            public Object call(Object e) {
              return FailoverSubscriber.this.innerErrorResponse;
            }
          }).subscribeOn(Schedulers.io()).observeOn(Schedulers.computation()).toBlocking().firstOrDefault(this.innerErrorResponse);

          // Source 3 marks a result from the http retry; a tunnel-only result keeps 2.
          temp.source = 3;
          reportAttempt(0, start, temp.getStatusCode(), "");
        }

        if (!subscriber.isUnsubscribed()) {
          // The overall timer is cancelled before emitting; the subscriber gets the tunnel result,
          // or the http result if a retry ran.
          this.overallTimeoutSubscription.unsubscribe();
          subscriber.onNext(temp);
          subscriber.onCompleted();
        }
      }
    }
  }

  // status codes after which the request is sent again over the http channel
  private boolean isRetryable(int statusCode)
  {
    // Only these nine codes qualify; every other value, including -170, -171 and -172, returns
    // false.
    boolean result = false;
    switch (statusCode) {
    case -162:
    case -157:
    case -155:
    case -154:
    case -150:
    case -146:
    case -142:
    case -141:
    case -140:
      result = true;
      break;
    default:
      break;
    }

    return result;
  }

  private int getOverallTimeout()
  {
    // Example: a request timeout of 0 or less falls back to NetworkConfig.getCipTimeout().
    int timeout = this.request.getTimeout() > 0 ? this.request.getTimeout() : NetworkConfig.getInstance().getCipTimeout();

    return timeout;
  }

  // channel: 0 http, 1 tunnel, 3 fallback
  public void reportAttempt(int channel, long start, int statusCode, String exceptionTag) {
    // Reports only when upload is enabled and the host returned by getFileName is in the
    // configured list. The duration is milliseconds since start and is skipped when the clock has
    // not advanced. Any exception is printed and swallowed, so reporting cannot break emission.
    synchronized (this) {
      if (NetworkConfig.getInstance().isFailoverDataUpload())
        try {
          String host = NVNetworkMonitor.getStorage().getFileName(this.request.url());

          if (NetworkConfig.getInstance().getUploadFailoverUrls().contains(host)) {
            MonitorReporter reporter = NVNetworkMonitor.getStorage();
            if (reporter != null) {
              long now = now();
              if (now > start) {
                reporter.report(0L, "failover://" + host, 0, channel, statusCode, 0, 0, (int)(now - start), exceptionTag);
              }
            }
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
    }
  }

  /**
   * Receives the http channel's result; a failure starts fallback at once instead of waiting for
   * its hold timer.
   */
  private class HttpObserver extends Subscriber<Response>
  {
    HttpObserver()
    {
    }

    @Override
    public void onCompleted()
    {
    }

    @Override
    public void onError(Throwable e)
    {
      // If the downstream already unsubscribed, the else branch only tears down the remaining
      // channels and timers.
      if (!FailoverSubscriber.this.subscriber.isUnsubscribed()) {
        FailoverSubscriber.this.httpState = -1;
        synchronized (FailoverSubscriber.this.lock) {
          // For URLs that skip fallback, the fallback state goes straight to -1, so tunnel and
          // http failures alone can meet the all-failed condition in emitFailure.
          if (UrlUtils.skipFallback(FailoverSubscriber.this.request.url())) {
            FailoverSubscriber.this.fallbackState = -1;
          } else if (FailoverSubscriber.this.fallbackStartTime == 0L) {
            // The pending hold timer is cancelled because fallback is being started here instead.
            if ((FailoverSubscriber.this.fallbackTimeoutSubscription != null) && (!FailoverSubscriber.this.fallbackTimeoutSubscription.isUnsubscribed())) {
              FailoverSubscriber.this.fallbackTimeoutSubscription.unsubscribe();
            }

            FailoverSubscriber.this.fallbackStartTime = FailoverSubscriber.this.now();
            FailoverSubscriber.this.fallbackState = 1;

            FailoverSubscriber.this.fallbackSubscriber = new FallbackObserver();
            FailoverSubscriber.this.fallbackExecutor.execute(FailoverSubscriber.this.request).subscribeOn(Schedulers.io()).observeOn(Schedulers.computation()).subscribe(FailoverSubscriber.this.fallbackSubscriber);
          }

        }

        // Emits only if emitFailure's conditions hold; with fallback now running, the request
        // normally stays open.
        FailoverSubscriber.this.emitFailure(FailoverSubscriber.this.subscriber);
      } else {
        FailoverSubscriber.this.recycle();
      }
    }

    @Override
    public void onNext(Response response)
    {
      handleResponse(response);
    }

    public void handleResponse(Response response) {
      if (!FailoverSubscriber.this.subscriber.isUnsubscribed()) {
        if (response.isSuccess()) {
          FailoverSubscriber.this.httpState = 3;
          FailoverSubscriber.this.successResponse = response;
          FailoverSubscriber.this.emitSuccess(FailoverSubscriber.this.subscriber);
        } else {
          // The failed response is kept both as the error candidate and as http's own result,
          // which finish uses in its report.
          FailoverSubscriber.this.lastError = response;
          FailoverSubscriber.this.httpResponse = response;
          FailoverSubscriber.this.httpState = -1;

          synchronized (FailoverSubscriber.this.lock) {
            if (UrlUtils.skipFallback(FailoverSubscriber.this.request.url())) {
              FailoverSubscriber.this.fallbackState = -1;
            } else if (FailoverSubscriber.this.fallbackStartTime == 0L) {
              if ((FailoverSubscriber.this.fallbackTimeoutSubscription != null) && (!FailoverSubscriber.this.fallbackTimeoutSubscription.isUnsubscribed())) {
                FailoverSubscriber.this.fallbackTimeoutSubscription.unsubscribe();
              }

              FailoverSubscriber.this.fallbackStartTime = FailoverSubscriber.this.now();
              FailoverSubscriber.this.fallbackState = 1;

              FailoverSubscriber.this.fallbackSubscriber = new FallbackObserver();
              FailoverSubscriber.this.fallbackExecutor.execute(FailoverSubscriber.this.request).subscribeOn(Schedulers.io()).observeOn(Schedulers.computation()).subscribe(FailoverSubscriber.this.fallbackSubscriber);
            }

          }

          FailoverSubscriber.this.emitFailure(FailoverSubscriber.this.subscriber);
        }
      } else {
        FailoverSubscriber.this.recycle();
      }
    }
  }

  /**
   * Last channel in the chain: its failure starts nothing further and only rechecks whether a
   * failure can be emitted.
   */
  private class FallbackObserver extends Subscriber<Response>
  {
    FallbackObserver()
    {
    }

    @Override
    public void onCompleted()
    {
    }

    @Override
    public void onError(Throwable e)
    {
      if (!FailoverSubscriber.this.subscriber.isUnsubscribed()) {
        FailoverSubscriber.this.fallbackState = -1;
        FailoverSubscriber.this.emitFailure(FailoverSubscriber.this.subscriber);
      } else {
        FailoverSubscriber.this.recycle();
      }
    }

    @Override
    public void onNext(Response response)
    {
      handleResponse(response);
    }

    public void handleResponse(Response response) {
      if (!FailoverSubscriber.this.subscriber.isUnsubscribed()) {
        if (response.isSuccess()) {
          FailoverSubscriber.this.fallbackState = 3;
          FailoverSubscriber.this.successResponse = response;
          FailoverSubscriber.this.emitSuccess(FailoverSubscriber.this.subscriber);
        } else {
          FailoverSubscriber.this.fallbackState = -1;
          FailoverSubscriber.this.lastError = response;
          FailoverSubscriber.this.fallbackResponse = response;
          FailoverSubscriber.this.emitFailure(FailoverSubscriber.this.subscriber);
        }
      }
      else
        FailoverSubscriber.this.recycle();
    }
  }

  /**
   * Receives the tunnel result; a failure brings http forward instead of waiting for the hold
   * timer.
   */
  private class TunnelObserver extends Subscriber<Response>
  {
    TunnelObserver()
    {
    }

    @Override
    public void onCompleted()
    {
    }

    @Override
    public void onError(Throwable e)
    {
      if (!FailoverSubscriber.this.subscriber.isUnsubscribed()) {
        FailoverSubscriber.this.tunnelState = -1;
        synchronized (FailoverSubscriber.this.lock) {
          // If the http hold timer already fired, http is running and nothing more is started
          // here.
          if (FailoverSubscriber.this.httpStartTime == 0L) {
            if ((FailoverSubscriber.this.httpTimeoutSubscription != null) && (!FailoverSubscriber.this.httpTimeoutSubscription.isUnsubscribed())) {
              FailoverSubscriber.this.httpTimeoutSubscription.unsubscribe();
            }

            FailoverSubscriber.this.httpStartTime = FailoverSubscriber.this.now();
            FailoverSubscriber.this.httpState = 1;
            if (UrlUtils.skipFallback(FailoverSubscriber.this.request.url())) {
              FailoverSubscriber.this.fallbackState = -1;
            }
            else {
              FailoverSubscriber.this.fallbackTimeoutSubscription = FailoverSubscriber.this.fallbackTimeout.subscribe();
            }

            FailoverSubscriber.this.httpSubscriber = new HttpObserver();
            FailoverSubscriber.this.httpExecutor.execute(FailoverSubscriber.this.request).subscribeOn(Schedulers.io()).observeOn(Schedulers.computation()).subscribe(FailoverSubscriber.this.httpSubscriber);
          }
        }

        FailoverSubscriber.this.emitFailure(FailoverSubscriber.this.subscriber);
      } else {
        FailoverSubscriber.this.recycle();
      }
    }

    @Override
    public void onNext(Response response)
    {
      handleResponse(response);
    }

    public void handleResponse(Response response)
    {
      if (!FailoverSubscriber.this.subscriber.isUnsubscribed()) {
        if (response.isSuccess()) {
          FailoverSubscriber.this.tunnelState = 3;
          FailoverSubscriber.this.successResponse = response;
          FailoverSubscriber.this.emitSuccess(FailoverSubscriber.this.subscriber);
        } else {
          FailoverSubscriber.this.lastError = response;
          FailoverSubscriber.this.tunnelResponse = response;
          FailoverSubscriber.this.tunnelState = -1;
          synchronized (FailoverSubscriber.this.lock) {
            if (FailoverSubscriber.this.httpStartTime == 0L) {
              if ((FailoverSubscriber.this.httpTimeoutSubscription != null) && (!FailoverSubscriber.this.httpTimeoutSubscription.isUnsubscribed())) {
                FailoverSubscriber.this.httpTimeoutSubscription.unsubscribe();
              }
              // This flag is checked only when http has not started. If it is set, http and
              // fallback are skipped and the emitFailure below sends this response; otherwise http
              // starts now.
              if (response.retryable) {
                FailoverSubscriber.this.retryable = true;
              } else {
                FailoverSubscriber.this.httpStartTime = FailoverSubscriber.this.now();
                FailoverSubscriber.this.httpState = 1;
                if (UrlUtils.skipFallback(FailoverSubscriber.this.request.url())) {
                  FailoverSubscriber.this.fallbackState = -1;
                }
                else {
                  FailoverSubscriber.this.fallbackTimeoutSubscription = FailoverSubscriber.this.fallbackTimeout.subscribe();
                }

                FailoverSubscriber.this.httpSubscriber = new HttpObserver();
                FailoverSubscriber.this.httpExecutor.execute(FailoverSubscriber.this.request).subscribeOn(Schedulers.io()).observeOn(Schedulers.computation()).subscribe(FailoverSubscriber.this.httpSubscriber);
              }
            }

          }

          FailoverSubscriber.this.emitFailure(FailoverSubscriber.this.subscriber);
        }
      } else {
        FailoverSubscriber.this.recycle();
      }
    }
  }
}
