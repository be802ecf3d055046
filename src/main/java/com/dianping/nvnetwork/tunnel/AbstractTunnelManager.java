/*
 * Keeps one shared tunnel connection and carries requests over it. submit registers a SendTask in
 * sessions and posts it. The task's first run starts its timeout and puts it on the bounded
 * sendQueue, where a single "tunnel_send" thread takes it, connects if needed and sends it. While
 * a SecureTunnel's encryption is pending, HTTPS tasks are parked in httpsQueue instead. Connection
 * attempts race one thread per address, and the first socket to connect becomes the tunnel. Every
 * finishing path (response, timeout, abort, broken tunnel, encryption timeout) ends in
 * finishRequest, which removes the live session and calls dispatch once; the lock object guards
 * the tunnel, the encryption state and the handoff between queues.
 */
package com.dianping.nvnetwork.tunnel;

import android.os.Message;
import android.text.TextUtils;

import com.dianping.nvnetwork.NVNetworkMonitor;
import com.dianping.nvnetwork.NetworkConfig;
import com.dianping.nvnetwork.util.Logger;
import com.dianping.nvnetwork.util.MessageBus;
import com.dianping.nvnetwork.util.UrlFilter;
import com.dianping.nvnetwork.tunnel.Encrypt.SocketSecureManager;
import com.dianping.nvnetwork.tunnel.connection.SecureTunnel;
import com.dianping.nvnetwork.tunnel.connection.TunnelConnection;

import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractTunnelManager implements NetworkConfig.NetworkListener {

    /**
     * One request's lifetime. The same Runnable is posted twice: first with delay 0 from submit to
     * enqueue it, then after timeout to check for expiry, and a zero startTime tells the two runs
     * apart. tunnel records which tunnel carried the task or will carry it, so onTunnelBroken and
     * failPendingHttps can fail it.
     */
    protected class SendTask implements Runnable {

        /**
         * Milliseconds from timestamp(); zero until the first run.
         */
        long startTime;

        /**
         * Milliseconds; zero or less disables both the delayed repost and the expiry check.
         */
        long timeout;

        TunnelRequest request;

        TunnelResponse response;

        Tunnel tunnel;

        /**
         * Set to true when handleResponseError receives code 1 for this request id.
         */
        boolean responded;

        @Override
        public void run() {
            if (startTime == 0) {
                startTime = timestamp();
                if (timeout > 0) {
                    // Reposts this same task; on that run startTime is nonzero, so the expiry
                    // branch below is taken.
                    postDelayed(this, timeout);
                }
                try {
                    // sendQueue holds at most 20 tasks; add throws when it is full, and that case
                    // is answered here with -155 through finishRequest.
                    sendQueue.add(this);
                } catch (Exception e) {
                    AbstractTunnelManager.this.log("encrypt > sendqueue beyond limit");
                    TunnelResponse resp = new TunnelResponse();
                    resp.id = request.id;
                    resp.statusCode = -155;
                    this.response = resp;
                    finishRequest(this);
                    return;
                }
                // The send thread is started lazily under the manager's own monitor and cleared
                // when it exits on interrupt, so the next task submitted starts a new one.
                synchronized (AbstractTunnelManager.this) {
                    if (sendThread == null) {
                        sendThread = new SendThread();
                        sendThread.start();
                    }
                }
            } else if (timeout > 0 && response == null && sessions.get(request.id) == this
                    && timestamp() - startTime + 1 >= timeout) {
                // Expires only if no response has arrived and the session still maps to this task.
                // The +1 lets a run one millisecond short still count: with startTime 1000 and
                // timeout 500, a run at 1499 gives 1499 - 1000 + 1 = 500, which is >= 500.
                TunnelResponse resp = new TunnelResponse();
                resp.id = request.id;
                resp.statusCode = -151; // request timeout
                this.response = resp;
                finishRequest(this);
            }
        }
    }

    /**
     * The only consumer of sendQueue; it ends only when interrupted while blocked in take.
     */
    private class SendThread extends Thread {

        public SendThread() {
            super("tunnel_send");
        }

        @Override
        public void run() {
            runSendLoop();
        }


        private void runSendLoop() {
            while (true) {
                boolean cancel = false;
                SendTask task = null;
                try {
                    task = sendQueue.take();
                } catch (InterruptedException e) {
                    // Clears the shared reference only if it still points at this thread, so a
                    // newer thread started in the meantime is kept.
                    synchronized (AbstractTunnelManager.this) {
                        if (sendThread == this) {
                            sendThread = null;
                        }
                    }
                    return;
                }
                // Falls back to 1 ms when the configured wait is zero or negative, because
                // lock.wait(0) would block until notified.
                long connectTimeout = (NetworkConfig.getInstance().getWaitTunnelConnTime() <= 0) ? 1L : NetworkConfig.getInstance().getWaitTunnelConnTime();
                synchronized (lock) {
                    if (tunnel == null) {
                        // Does nothing if a connect round is already running, since connectTunnels
                        // returns while connectingCount is nonzero.
                        tryConnect();
                        // at most once every 700ms, wait for a pending connection attempt
                        if (lastSendTime + 700 < timestamp()) {
                            // Waits for the notify from onAddressConnected or from the last failed
                            // connect thread, for at most connectTimeout. After any wait, cancel
                            // turns a still-missing tunnel into status -157 instead of -150.
                            try {
                                if (connectingCount.get() > 0) {
                                    lock.wait(connectTimeout);
                                    cancel = true;
                                }
                            } catch (InterruptedException e) {
                                cancel = true;
                            }
                        }
                    }
                    // Updated for every task, so only the first task after a 700 ms gap may wait.
                    // For example, with the last send at 1000 and the next at 1500, 1700 < 1500 is
                    // false and no wait happens.
                    lastSendTime = timestamp();
                }
                synchronized (lock) {
                    // HTTPS requests on a SecureTunnel are held while encryption is pending.
                    // onEncryptSuccess moves them back into sendQueue; failPendingHttps answers
                    // them with -157.
                    if (tunnel != null && tunnel instanceof SecureTunnel && UrlFilter.isHttps(task.request.url)
                            && encrypting && !secureManager.isEncrypted()) {
                        // Sizes 0 through 10 are accepted, so up to 11 tasks can be parked; the
                        // next is answered with -155.
                        if (httpsQueue.size() <= 10) {
                            task.tunnel = tunnel;
                            httpsQueue.add(task);
                            log("encrypt > add https to queue url : " + task.request.url);
                        } else {
                            TunnelResponse resp = new TunnelResponse();
                            resp.id = task.request.id;
                            resp.statusCode = -155;
                            task.response = resp;
                            finishRequest(task);
                        }
                        // Skips sending; the parked task stays in sessions until encryption
                        // succeeds or fails.
                        continue;
                    }
                }
                boolean success = false;
                boolean nullPointer = false;
                synchronized (lock) {
                    if (tunnel != null) {
                        try {
                            // lock is held for the whole send, so connect callbacks, closes and
                            // broken-tunnel handling wait until send returns.
                            tunnel.send(task.request);
                            success = true;
                            task.tunnel = tunnel;
                        } catch (Exception e) {
                            // Set for any exception thrown by send, not only null pointers, and
                            // leads to status -154.
                            nullPointer = true;
                            if (loggable()) {
                                log("send error in " + tunnel + " "
                                        + e.getClass() + " " + e.getMessage());
                            }
                            // The failed tunnel is dropped and a new connect round starts at once;
                            // tasks already sent on it are left to onTunnelBroken.
                            tunnel.close();
                            tunnel = null;
                            tryConnect();
                        }
                    }
                    // Outcomes: -154 if send threw, -157 if the thread waited for a connection
                    // that never came, and -150 if there was no tunnel and no wait.
                    int statusCode = cancel ? -157 : -150;
                    if (!success) {
                        TunnelResponse resp = new TunnelResponse();
                        resp.id = task.request.id;
                        resp.statusCode = nullPointer ? -154 : statusCode;
                        // Goes through onResponse, so the task is finished only if its session is
                        // still live.
                        onResponse(resp);
                    }
                }
            }
        }

    }

    /**
     * Live requests by id; "present and mapped to this very task" is the test used throughout for
     * "still pending".
     */
    final ConcurrentHashMap<String, SendTask> sessions = new ConcurrentHashMap<String, SendTask>();

    /**
     * Connect threads still running; while nonzero, no new connect round starts.
     */
    private final AtomicInteger connectingCount = new AtomicInteger(0);

    /**
     * Guards the tunnel, encrypting, encryptTask and lastSendTime; it is also the monitor that
     * connect results notify.
     */
    private final Object lock = new Object();

    /**
     * volatile because tryConnect and the message-bus handler read it without holding lock.
     */
    private volatile Tunnel tunnel;

    /**
     * Guarded by the manager's own monitor, not by lock.
     */
    private Thread sendThread;

    private long lastSendTime;

    protected final BlockingQueue<SendTask> sendQueue = new LinkedBlockingQueue<SendTask>(20);

    protected final List<SendTask> httpsQueue = Collections.synchronizedList(new LinkedList<SendTask>());

    /**
     * True while a SecureTunnel's encryption is pending; HTTPS tasks are parked only while this is
     * true.
     */
    private boolean encrypting;

    private boolean useHttps = true;

    /**
     * Becomes 10000 after a "connected" push and -10000 after a "disconnected" push; it starts at
     * -10000.
     */
    private int pushStatus = -10000;

    TunnelFilter tunnelFilter;

    long updateTime;

    /**
     * Start of the current connect round, used for the latency passed to onConnected.
     */
    private long connectStartTime;

    /**
     * Last scheduled soft close; it is removed when the TCP tunnel is switched back on.
     */
    private Runnable softCloseTask;

    /**
     * Bound to the tunnel that was current when the encryption wait began, so a timeout fails only
     * that tunnel's parked HTTPS tasks.
     */
    private class EncryptTimeoutTask implements Runnable {

        private Tunnel tunnel;

        public EncryptTimeoutTask(Tunnel tunnel) {
            this.tunnel = tunnel;
        }

        @Override
        public void run() {
            onEncryptTimeout();
        }

        public void onEncryptTimeout() {
            synchronized (lock) {
                log("encrypt > https encrypt timeout , clear item from queue");
                // Here tunnel is this task's own field, not the manager's. Nulling it makes a
                // second call a no-op, which matters because resetEncrypt calls onEncryptTimeout
                // directly.
                if (tunnel != null) {
                    failPendingHttps(tunnel);
                    encrypting = false;
                    tunnel = null;
                }
            }
        }
    }

    private EncryptTimeoutTask encryptTask;

    protected SocketSecureManager secureManager;

    /**
     * Registers as the config listener and subscribes to the message bus on the io scheduler. With
     * arg1 13579, what 20000 triggers a reconnect and what 150 forwards the message to a
     * SecureTunnel; what 30000 (any arg1) closes the current tunnel and then reconnects.
     * Subscriber errors are only printed.
     */
    public AbstractTunnelManager() {
        NetworkConfig.getInstance().setListener(this);
        this.secureManager = SocketSecureManager.newInstance();
        MessageBus.getInstance().toObservable(Message.class).onBackpressureBuffer().observeOn(rx.schedulers.Schedulers.io()).subscribe((new rx.functions.Action1() {
            public void handleMessage(Message message) {
                if (message.arg1 == 13579 && message.what == 20000) {
                    AbstractTunnelManager.this.reconnect();
                } else if (message.arg1 == 13579 && message.what == 150) {
                    if (AbstractTunnelManager.this.tunnel != null && AbstractTunnelManager.this.tunnel instanceof SecureTunnel) {
                        AbstractTunnelManager.this.tunnel.onMessage(message);
                    }
                } else if (message.what == 30000) {
                    Logger.w(">>>> notify disconnect.");
                    synchronized (AbstractTunnelManager.this.lock) {
                        if (AbstractTunnelManager.this.tunnel != null) {
                            AbstractTunnelManager.this.tunnel.close();
                            AbstractTunnelManager.this.tunnel = null;
                        }
                    }

                    AbstractTunnelManager.this.reconnect();
                }

            }

            @Override
            public void call(Object o) {
                this.handleMessage((Message) o);
            }
        }), new rx.functions.Action1() {
            public void onError(Throwable throwable) {
                throwable.printStackTrace();
            }

            @Override
            public void call(Object o) {
                this.onError((Throwable) o);
            }
        });
    }

    /**
     * Delivers a finished task; finishRequest calls it at most once per registered task.
     */
    public abstract void dispatch(SendTask task);

    /**
     * A null plan means no connection attempt is made.
     */
    protected abstract TunnelConfig.ConnectPlan getConnectPlan();

    protected abstract boolean isTunnelEnabled();

    /**
     * Called when every address of a plan has failed to connect and no tunnel exists.
     */
    protected abstract void handleDelivery(final TunnelConfig.ConnectPlan plan);

    /**
     * Starts one thread per plan address. Each thread connects a socket within getConnectTimeout,
     * wraps it with createTunnel and reports through onAddressConnected. Failures count down
     * connectingCount, and the last failure, if there is still no tunnel, reports latency -1 and
     * calls handleDelivery.
     */
    private void connectTunnels(final TunnelConfig.ConnectPlan plan) {
        if (plan == null) {
            return;
        }
        if ( NetworkConfig.getInstance().isCloseTcpTunnel()){
            return;
        }

        synchronized (lock) {
            // Only one round runs at a time, and none runs while a tunnel exists.
            if (connectingCount.get() != 0 || tunnel != null) {
                return;
            }
            List<SocketAddress> addresses = plan.addresses;
            final ArrayList<SocketAddress> tempd = new ArrayList<SocketAddress>(addresses);
            log("addConnection~~ :Start Time : " + System.currentTimeMillis());
            if (!isTunnelEnabled() || tempd.isEmpty()) {
                return;
            }
            connectStartTime = timestamp();
            for (final SocketAddress address : tempd) {
                // Incremented before the thread starts, so an early failure cannot drive the count
                // to zero while other threads are still being created.
                connectingCount.getAndIncrement();
                new Thread("tunnel_connect") {
                    @Override
                    public void run() {
                        super.run();
                        try {
                            com.dianping.util.Logger.w("start connect to " + address.toString());
                            Socket socket = new Socket();
                            socket.connect(address, getConnectTimeout());
                            // This local shadows the manager's field only inside the try block.
                            Tunnel tunnel = createTunnel();
                            tunnel.bindSocket(socket);
                            tunnel.attach(AbstractTunnelManager.this);
                            //回调
                            onAddressConnected(address, tunnel);
                        } catch (Exception e) {

                            synchronized (lock) {
                                // Only failures decrement here; successes decrement in
                                // onAddressConnected. Zero means the last thread of the round has
                                // finished.
                                if (connectingCount.decrementAndGet() == 0) {
                                    // This is the manager's field, because the local declared in
                                    // the try block is out of scope here.
                                    if (tunnel == null) {
                                        onConnected(address, -1L);
                                        log("fail connect socket : " + address.toString());
                                        handleDelivery(plan);
                                    }
                                    // Wakes the send thread waiting for a connection.
                                    lock.notify();
                                }
                            }
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * Unlocked fast check; connectTunnels checks again under lock.
     */
    protected void tryConnect() {
        if (tunnel == null) {
            connectTunnels(getConnectPlan());
        }
    }

    public void reconnect() {
        tryConnect();
    }

    /**
     * A soft close detaches the tunnel at once and starts reconnecting, but closes the old tunnel
     * only after getConnectTimeout, so requests already sent on it can still be answered. A hard
     * close closes it immediately.
     */
    public void closeTunnel(boolean softclose) {
        synchronized (lock) {
            if (tunnel != null) {
                if (softclose) {
                    final Tunnel old = tunnel;
                    tunnel = null;
                    reconnect();
                    postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (old != null) {
                                log("softclose : " + old.getClass().getSimpleName());
                                com.dianping.util.Logger.w("softclose : " + old.toString());
                                old.close();
                            }
                        }
                    }, getConnectTimeout());
                } else {
                    tunnel.close();
                    tunnel = null;
                }
            }
        }
    }

    /**
     * Closes whichever tunnel is current when the delay expires, not the one current when it was
     * scheduled.
     */
    private void scheduleSoftClose() {
        softCloseTask = new Runnable() {

            @Override
            public void run() {
                synchronized (lock) {
                    if (tunnel != null) {
                        log("softclose : " + tunnel.getClass().getSimpleName());
                        com.dianping.util.Logger.w("softclose : " + tunnel.toString());
                        tunnel.close();
                        tunnel = null;
                    }
                }
            }
        };
        postDelayed(softCloseTask, getConnectTimeout());
    }

    public abstract void postDelayed(Runnable runnable, long delay);

    public abstract void removeCallbacks(Runnable runnable);

    public abstract SendTask createSession(TunnelRequest request, Object msg);

    /**
     * The task is registered in sessions before it is posted, so timeouts and responses can find
     * it. A reused id replaces the earlier session, and finishRequest then ignores that earlier
     * task.
     */
    public void submit(TunnelRequest request, int timeout, Object msg) {
        if (request.id == null) {
            request.id = IdGenerator.nextId();
        }
        SendTask task = createSession(request, msg);
        task.timeout = timeout;
        synchronized (sessions) {
            sessions.put(request.id, task);
        }
        postDelayed(task, 0);
    }

    /**
     * The first socket to connect becomes the tunnel, and a different one arriving later is
     * closed. Each call decrements connectingCount once, matching its thread's increment.
     */
    protected void onAddressConnected(SocketAddress address, Tunnel socket) {
        synchronized (lock) {
            if (this.tunnel == null) {
                long latency = timestamp() - connectStartTime;
                if (loggable()) {
                    log(address + " connected in " + latency + "ms");
                }
                log("encrypt > connected");
                this.tunnel = socket;
                // init and onReady run after the field is set, because needEncrypt and
                // resetEncrypt read the field to decide whether to start the encryption wait.
                this.tunnel.init();
                if (needEncrypt()) {
                    encrypting = true;
                }
                this.tunnel.onReady();
                resetEncrypt();
                log("Tunnel connected");
                // Wakes the send thread waiting in runSendLoop.
                lock.notify();
                onConnected(address, latency);
            } else if (this.tunnel != socket) {
                socket.close();
            }
            connectingCount.decrementAndGet();
        }
        Logger.d("handlerTunnelConnect end");
    }

    /**
     * Hook; latency is -1 when a whole connect round failed.
     */
    protected void onConnected(SocketAddress address, long latency) {
    }

    public void onTunnelFilterUpdated(Tunnel tunnel, TunnelFilter filter) {
        this.tunnelFilter = filter;
        updateTime = timestamp();
    }

    public void onAddresses(Tunnel tunnel, SocketAddress[] address) {
        // NOT IMPLEMENT
    }

    /**
     * Ids that are unknown or already finished are ignored.
     */
    public void onResponse(TunnelResponse response) {
        final SendTask task = sessions.get(response.id);
        if (task != null) {
            task.response = response;
            finishRequest(task);
        }
    }

    /**
     * Fails each live task carried by the broken tunnel with statusCode, keeping any response it
     * already had. The current tunnel is cleared only if it is the broken one, so the break of a
     * soft-closed old tunnel leaves the new one in place.
     */
    public void onTunnelBroken(Tunnel socket, int statusCode) {
        synchronized (lock) {
            final ArrayList<SendTask> temp = new ArrayList<SendTask>();
            Set<Map.Entry<String, SendTask>> items = sessions.entrySet();
            for (Map.Entry<String, SendTask> entry : items) {
                temp.add(entry.getValue());
            }
            log("encrypt > postBroke");
            failPendingHttps(socket);
            for (final SendTask task : temp) {
                // The session check skips tasks whose id has since been reused or already
                // finished.
                if (task.tunnel == socket && task == sessions.get(task.request.id)) {
                    if (task.response == null) {
                        final TunnelResponse resp = new TunnelResponse();
                        resp.id = task.request.id;
                        resp.statusCode = statusCode;
                        task.response = resp;
                    }
                    finishRequest(task);
                }
            }
            if (socket == this.tunnel) {
                if (encryptTask != null) {
                    this.removeCallbacks(encryptTask);
                }
                encrypting = false;
                onTunnelClosed(socket);
                log("tunnel connect break");
                this.tunnel = null;
            }
        }
    }


    /**
     * 当response有错误时调用
     *
     * @param code
     * @param requestId
     */
    public void handleResponseError(int code, String requestId) {
        // Codes -1 to -5 map to -191 to -195 for the report only; code 1 marks the task responded,
        // and other codes do nothing. For any mapped code, a live task is failed with -162; for
        // example, code -3 reports -193 and answers -162.
        int errorCode = 0;
        SendTask task = null;
        if (!TextUtils.isEmpty(requestId)) {
            task = sessions.get(requestId);
        }
        switch (code) {
            case 1:
                errorCode = 0;
                if (task != null) {
                    task.responded = true;
                }
                break;
            case -1:
                errorCode = -191;
                break;
            case -2:
                errorCode = -192;
                break;
            case -3:
                errorCode = -193;
                break;
            case -4:
                errorCode = -194;
                break;
            case -5:
                errorCode = -195;
                break;
            default:
                break;
        }

        if (errorCode < 0) {
            String url = null;
            if (NVNetworkMonitor.getStorage() != null) {
                if (task != null && task.request != null) {
                    url = task.request.url;
                }
                NVNetworkMonitor.getStorage().report(0L, "tunnel_response_parse_failed", 1, 2, errorCode, 0, 0, 0, null, url);
            }
            if (task != null) {
                TunnelResponse response = new TunnelResponse();
                response.id = task.request.id;
                response.statusCode = -162;
                this.onResponse(response);
            }
        }
    }

    /**
     * Unlike cancelRequest, the aborted task is still dispatched, with status -146.
     */
    public void abortRequest(String requestId) {
        SendTask task = sessions.get(requestId);
        if (task != null) {
            TunnelResponse response = new TunnelResponse();
            response.id = requestId;
            response.statusCode = -146; // Abort Request
            task.response = response;
            finishRequest(task);
        }
    }

    protected void onTunnelClosed(Tunnel socket) {
    }

    /**
     * Cancels any previous timeout and runs it at once, failing the HTTPS tasks parked for its
     * tunnel. Then it starts a new wait bound to the current tunnel, using the configured delay.
     */
    private void resetEncrypt() {
        synchronized (lock) {
            if (encryptTask != null) {
                removeCallbacks(encryptTask);
                encryptTask.onEncryptTimeout();
                encryptTask = null;
            }
            int delay = NetworkConfig.getInstance().getWaitEncryptTunnelConnect();
            if (needEncrypt()) {
                encrypting = true;
                log("encrypt > start https encrypt wait");
                encryptTask = new EncryptTimeoutTask(tunnel);
                this.postDelayed(encryptTask, delay);
            } else {
                encrypting = false;
            }
        }
    }

    /**
     * Waiting applies only when a positive wait is configured, the tunnel is a SecureTunnel,
     * encryption is not done yet and encryption is not switched off.
     */
    private boolean needEncrypt() {
        NetworkConfig networkConfiguration = NetworkConfig.getInstance();
        return (networkConfiguration.getWaitEncryptTunnelConnect() > 0
                && tunnel != null
                && ((tunnel instanceof SecureTunnel))
                && (!secureManager.isEncrypted())
                && !networkConfiguration.isCloseEncrypt());
    }

    /**
     * Cancels the encryption timeout, moves parked tasks back into sendQueue and clears
     * httpsQueue, so the send thread then sends them normally.
     */
    protected void onEncryptSuccess() {
        synchronized (lock) {
            log("encrypt > handlerEncryptSuccess start");
            if (encryptTask != null) {
                this.removeCallbacks(encryptTask);
            }
            // With no current tunnel the parked tasks stay in httpsQueue, but encrypting is still
            // set to false below.
            if (tunnel != null && !httpsQueue.isEmpty()) {
                // A copy, since a timeout or abort on another thread may remove from the list.
                Iterator<SendTask> iterator = new ArrayList<SendTask>(httpsQueue).iterator();
                while (iterator.hasNext()) {
                    SendTask item = iterator.next();
                    // Tasks whose session was cancelled or replaced are dropped here; tasks that
                    // do not fit into the full sendQueue fail with -155.
                    if (sessions.get(item.request.id) == item) {
                        try {
                            sendQueue.add(item);
                            log("encrypt > https item add session queue , URL add  : " + item.request.url);
                        } catch (Exception e) {
                            if (e != null && e instanceof IllegalStateException) {
                                log("encrypt > https add sendqueue failure , because limit ");
                            }
                            e.printStackTrace();
                            TunnelResponse response = new TunnelResponse();
                            response.id = item.request.id;
                            response.statusCode = -155;
                            this.onResponse(response);
                        }
                    }
                }
                // Tasks that could not be queued were already answered with -155 above.
                httpsQueue.clear();
            }
            encrypting = false;
        }
        log("encrypt > handlerEncryptSuccess end");
    }

    /**
     * First collects the tasks tagged with socket, then answers each still-live one with -157 and
     * removes all of them. The tasks that are not live are the reason for the final removeAll.
     */
    private void failPendingHttps(Tunnel socket) {
        synchronized (lock) {
            if (!httpsQueue.isEmpty()) {
                List<SendTask> bad = new LinkedList<SendTask>();
                List<SendTask> removeList = new LinkedList<SendTask>();
                Iterator<SendTask> iterator = httpsQueue.iterator();
                while (iterator.hasNext()) {
                    SendTask task = iterator.next();
                    if (task.tunnel == socket) {
                        removeList.add(task);
                    }
                }
                iterator = removeList.iterator();
                while (iterator.hasNext()) {
                    SendTask item = iterator.next();
                    log("encrypt > clear https Ca cheQueue");
                    bad.add(item);
                    if (sessions.get(item.request.id) == item) {
                        log("encrypt > encrypt timeout");
                        TunnelResponse response = new TunnelResponse();
                        response.id = item.request.id;
                        response.statusCode = -157;
                        this.onResponse(response);
                    }
                }
                httpsQueue.removeAll(bad);
            }
        }
    }

    /**
     * The tunnel type is chosen from config on every call, and useHttps is updated for
     * checkTunnelType to compare against.
     */
    public Tunnel createTunnel() {
        useHttps = NetworkConfig.getInstance().isUseNewVersion();
        if (useHttps) {
            return new SecureTunnel() {
                @Override
                public boolean isSecureEnabled() {
                    return !NetworkConfig.getInstance().isCloseEncrypt();
                }
            };
        } else {
            return new TunnelConnection();
        }
    }

    /**
     * Soft-closes and reconnects when the current tunnel's type no longer matches the config.
     */
    protected void checkTunnelType() {
        useHttps = NetworkConfig.getInstance().isUseNewVersion();
        if (tunnel != null) {
            boolean change = false;
            if (tunnel instanceof SecureTunnel && !useHttps) {
                change = true;
            } else if (tunnel instanceof TunnelConnection && useHttps) {
                change = true;
            }
            if (change) {
                closeTunnel(true);
            }
        }
    }

    /**
     * Removes the session without dispatching, so any later response, timeout or abort for this id
     * is ignored.
     */
    public void cancelRequest(String requestId) {
        SendTask task = sessions.remove(requestId);
        if (task != null) {
            sendQueue.remove(task);
            removeCallbacks(task);
        }
    }

    private void finishRequest(SendTask task) {
        // Only the path that removes the live session dispatches, so a response and a timeout
        // racing on two threads deliver one answer.
        if (!sessions.remove(task.request.id, task)) {
            return;
        }
        // Removes the task from both queues and cancels its timeout repost, so a queued task is
        // not sent after it has finished.
        httpsQueue.remove(task);
        sendQueue.remove(task);
        removeCallbacks(task);
        dispatch(task);
    }

    public int getConnectTimeout() {
        return 15 * 1000;
    }

    public int getRetryDelay() {
        return 0;
    }

    /**
     * Milliseconds from nanoTime, so it is monotonic and unaffected by changes to the wall clock.
     */
    public long timestamp() {
        return System.nanoTime() / 1000000L;
    }

    public boolean loggable() {
        return false;
    }

    public void log(String msg) {
    }

    public int getPushStatus() {
        return pushStatus;
    }

    /**
     * Only pushes from a SecureTunnel are reposted on the bus, with arg1 13579. what 1 with a
     * tunnel becomes 10000, what 2 with no tunnel becomes -10000, and what 4 becomes 151 carrying
     * msg.obj. Any other case posts what 0.
     */
    public void onPush(Tunnel source, Message msg) {
        if (source!=null && source instanceof SecureTunnel){
            Message message = new Message();
            message.arg1 = 13579;
            if (msg.what == 1 && tunnel!=null){
                message.what = 10000;
                pushStatus = 10000;
                Logger.log("sharkpush", "tunnel->tunnel connected.");
            }else if (msg.what == 2 && tunnel==null){
                message.what = -10000;
                pushStatus = -10000;
                Logger.log("sharkpush", "tunnel->tunnel disconnected.");
            }else if (msg.what == 4){
                message.what = 151;
                message.obj = msg.obj;
            }
            MessageBus.getInstance().post(message);
        }
    }

    @Override
    public void onCloseTcpTunnelChanged(boolean paused) {
        // Paused schedules a delayed soft close; resumed cancels it and reconnects.
        if (paused) {
            scheduleSoftClose();
        } else {
            if (softCloseTask != null) {
                removeCallbacks(softCloseTask);
            }
            tryConnect();
        }
    }
}
