/*
 * Sends Requests over the tunnel run by AbstractTunnelManager. execute copies a Request into a
 * TunnelRequest and submits it with the configured timeout, passing the subscriber as its message;
 * createSession stores that subscriber in a Session, and dispatch turns the task's TunnelResponse
 * into a Response for it. The class also supplies the fixed connect plan, always reports the
 * tunnel as enabled, and runs the manager's delayed tasks on its own single-thread timer.
 */
package com.dianping.nvnetwork.tunnel;

import com.dianping.nvnetwork.NetworkConfig;
import com.dianping.nvnetwork.Request;
import com.dianping.nvnetwork.Response;
import com.dianping.nvnetwork.executor.RequestExecutor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;

/**
 * The tunnel manager the failover uses: a request becomes a tunnel request on the tunnel to the
 * addresses it is given, its answer (or the manager's failure code) one response.
 */
public class TunnelExecutor extends AbstractTunnelManager implements RequestExecutor {

    private final TunnelConfig.ConnectPlan plan;
    private final ScheduledThreadPoolExecutor timer = new ScheduledThreadPoolExecutor(1);
    /**
     * Keeps one pending future per runnable; posting the same runnable again cancels the earlier
     * run.
     */
    private final Map<Runnable, ScheduledFuture<?>> delayed = new ConcurrentHashMap<Runnable, ScheduledFuture<?>>();

    private class Session extends SendTask {
        /**
         * The Rx subscriber waiting for this task's response.
         */
        Subscriber<? super Response> subscriber;
    }

    public TunnelExecutor(List<SocketAddress> addresses) {
        this.plan = new TunnelConfig.ConnectPlan(addresses);
        // Each new key from the secure manager calls onEncryptSuccess on this manager.
        secureManager.addEncryptListener(new Runnable() {
            @Override
            public void run() {
                onEncryptSuccess();
            }
        });
    }

    /** 提前建立长连 */
    public void prepareTunnel() {
        tryConnect();
    }

    @Override
    public Observable<Response> execute(final Request request) {
        return Observable.create(new Observable.OnSubscribe<Response>() {
            @Override
            public void call(Subscriber<? super Response> subscriber) {
                try {
                    TunnelRequest tunnelRequest = new TunnelRequest();
                    // The Request's id is reused as the tunnel request id.
                    tunnelRequest.id = request.getRequestId();
                    tunnelRequest.method = request.method();
                    tunnelRequest.url = request.url();
                    // Null headers become an empty JSON object.
                    tunnelRequest.headers = request.getHeaders() == null ? new JSONObject() : new JSONObject(request.getHeaders());
                    // The whole body is read into memory before submitting.
                    tunnelRequest.buffer = body(request);
                    // The timeout comes from NetworkConfig.getCipTimeout; the subscriber travels
                    // as the message that createSession stores.
                    submit(tunnelRequest, NetworkConfig.getInstance().getCipTimeout(), subscriber);
                } catch (IOException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * A body stream takes precedence over the string body, which is encoded as UTF-8; with
     * neither, the body is null. The stream is read to its end but not closed.
     */
    private static byte[] body(Request request) throws IOException {
        if (request.getBodyStream() != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = request.getBodyStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, read);
            }
            return bytes.toByteArray();
        }
        return request.getBody() == null ? null : request.getBody().getBytes("UTF-8");
    }

    @SuppressWarnings("unchecked")
    @Override
    public SendTask createSession(TunnelRequest request, Object msg) {
        Session session = new Session();
        session.request = request;
        // msg is the subscriber passed to submit in execute, so the cast holds for every task
        // submitted here.
        session.subscriber = (Subscriber<? super Response>) msg;
        return session;
    }

    @Override
    public void dispatch(SendTask task) {
        TunnelResponse response = task.response;
        HashMap<String, String> headers = new HashMap<String, String>();
        if (response.headers != null) {
            // Values are read with optString, so a non-string JSON value becomes its string form.
            Iterator<String> keys = response.headers.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                headers.put(key, response.headers.optString(key));
            }
        }
        Subscriber<? super Response> subscriber = ((Session) task).subscriber;
        subscriber.onNext(new Response.Builder().setStatusCode(response.statusCode)
                .setHeaders(headers).setBody(response.body).setSuccess(response.statusCode / 100 == 2).build());
        subscriber.onCompleted();
    }

    @Override
    protected TunnelConfig.ConnectPlan getConnectPlan() {
        return plan;
    }

    @Override
    protected boolean isTunnelEnabled() {
        return true;
    }

    /** 所有地址都连不上：排队的请求由发送线程以失败码结束，这里不另做投递 */
    @Override
    protected void handleDelivery(TunnelConfig.ConnectPlan plan) {
    }

    @Override
    public synchronized void postDelayed(Runnable runnable, long delay) {
        // The same replace-and-cancel scheme as UdpTunnel.schedule, run on this executor's own
        // timer.
        ScheduledFuture<?> previous = delayed.put(runnable, timer.schedule(runnable, delay, TimeUnit.MILLISECONDS));
        if (previous != null) {
            previous.cancel(false);
        }
    }

    @Override
    public synchronized void removeCallbacks(Runnable runnable) {
        ScheduledFuture<?> future = delayed.remove(runnable);
        // Cancelling without interrupting lets a run already in progress finish.
        if (future != null) {
            future.cancel(false);
        }
    }
}
