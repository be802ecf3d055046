/*
 * Carries tunnel requests and responses over one socket, framing each message through a
 * ProtocolCodec and reporting results and failures to an attached AbstractTunnelManager. A socket
 * must be bound and a manager attached before init, which starts a reader thread that handles
 * incoming frames by flag until the stream ends or an error occurs. onReady starts a second thread
 * that pings every 30 seconds. Callers and the ping thread write to the same output stream under
 * the instance lock, and the ping timestamps are shared between the reader and ping threads. The
 * reader and ping paths end in close, which tears down once and gives the manager a status code.
 */
package com.dianping.nvnetwork.tunnel.connection;

import android.os.Message;
import android.util.Log;

import com.dianping.nvnetwork.NVNetworkMonitor;
import com.dianping.nvnetwork.util.Logger;
import com.dianping.nvnetwork.util.UrlFilter;
import com.dianping.nvnetwork.tunnel.AbstractTunnelManager;
import com.dianping.nvnetwork.tunnel.TunnelRequest;
import com.dianping.nvnetwork.tunnel.TunnelResponse;
import com.dianping.nvnetwork.tunnel.Tunnel;
import com.dianping.nvnetwork.tunnel.TunnelFilter;
import com.dianping.nvnetwork.tunnel.protocol.ProtocolCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TunnelConnection implements Tunnel {

    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Round-trip time of the last answered ping, measured on the manager's clock and logged as
     * milliseconds.
     */
    private long pingDelay;
    /**
     * Together with lastRecvTime this gates the ping thread: a new ping goes out only while the
     * last reply is at least as recent as the last send.
     */
    private long lastSendTime;
    private long lastRecvTime;
    private AbstractTunnelManager manager;
    private String defaultHeaders = "{}";  // 暂时不用
    private boolean initialized = false;
    /**
     * Failure paths set a code here before close runs, and close turns a remaining -1 into -152.
     */
    private int closeStatus = -1;  // 接收到的错误响应码
    /**
     * Volatile because the ping thread polls it in its loop while close may run on the reader
     * thread or a caller's thread.
     */
    private volatile boolean closed = false;
    private Exception recvException;  // 接收消息时的异常信息

    /**
     * Codec for outgoing frames only; its logging hooks forward to the manager, and
     * writeFrameWithBody uses it only under the instance lock.
     */
    private ProtocolCodec protocol = new ProtocolCodec() {
        @Override
        public boolean loggable() {
            return TunnelConnection.this.loggable();
        }

        @Override
        public void log(String text) {
            TunnelConnection.this.log(text);
        }
    };

    private Thread pingThread = null;

    @Override
    public void close() {
        // Only the first call tears down, so later calls from the reader thread, the ping thread
        // or callers do nothing.
        if (!closed) {
            closed = true;
            // Interrupting wakes the ping thread from its sleep so it sees closed and leaves its
            // loop.
            if (pingThread != null) {
                pingThread.interrupt();
            }
            try {
                socket.close();
            } catch (Exception e) {
            }
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (outputStream != null)
                    outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (closeStatus == -1) {
                closeStatus = -152;
            }
            // For example, a read that fails with an IOException leaves -156 here, while a stream
            // that ends without any code set gives -152.
            manager.onTunnelBroken(this, closeStatus);
        }
    }

    @Override
    public void onMessage(Message msg) {

    }

    @Override
    public String toString() {
        // Used as the log prefix in log(); an unconnected socket has no remote address, so its own
        // toString is used.
        SocketAddress remoteAddr = socket.getRemoteSocketAddress();
        return remoteAddr == null ? socket.toString() : remoteAddr.toString();
    }

    public void sendPing() throws IOException {
        // The send time is stored before writing so the ping thread treats the tunnel as waiting
        // for a reply even if the write is slow.
        lastSendTime = timestamp();
        if (outputStream == null) {
            outputStream = socket.getOutputStream();
        }
        // 0 = ping frame
        writeFrame(outputStream, 0, null);
    }

    @Override
    public void send(TunnelRequest request) throws IOException, JSONException {
        // Blocked URLs never reach the socket: the manager gets a response with status -146 and
        // the request's id, so the request still completes.
        if (UrlFilter.isBlocked(request.url)) {
            TunnelResponse resp = new TunnelResponse();
            resp.id = request.id;
            resp.statusCode = -146;
            manager.onResponse(resp);
        } else {
            JSONObject sendJson = new JSONObject();
            sendJson.put("m", request.method);
            sendJson.put("u", request.url);
            sendJson.put("h", request.headers == null ? new JSONObject() : request.headers);
            sendJson.put("i", request.id);
            // "t" is the priority when positive, otherwise the retry delay when positive,
            // otherwise left out; e.g. priority 0 and retry delay 500 sends t=500.
            if (request.priority > 0)
                sendJson.put("t", request.priority);
            else if (manager.getRetryDelay() > 0)
                sendJson.put("t", manager.getRetryDelay());
            // The stream is fetched lazily in case bindSocket could not get it; a null buffer
            // sends a body of length 0.
            if (outputStream == null) {
                outputStream = socket.getOutputStream();
            }
            // 102 = request data frame
            writeFrameWithBody(outputStream, 102, sendJson.toString(), request.buffer, 0, request.buffer == null ? 0 : request.buffer.length);
        }
    }

    private void writeFrame(OutputStream os, int action, String text) throws IOException {
        writeFrameWithBody(os, action, text, null, 0, 0);
    }

    private void writeFrameWithBody(OutputStream os, int action, String text, byte[] buffer, int offset, int length) throws IOException {
        // Locking on this keeps frames from send and from the ping thread from interleaving their
        // bytes on the shared stream.
        synchronized (this) {
            protocol.writeFrame(os, action, text, buffer, offset, length);
        }
    }

    private boolean loggable() {
        return manager.loggable();
    }

    private void log(String text) {
        manager.log(this + " " + text);
    }

    /**
     * Ping delay and ping timeout both use this clock, so all three timestamps must come from it.
     */
    private long timestamp() {
        return manager.timestamp();
    }

    @Override
    public void init() {
        // Runs once, and only after both socket and manager are set; if either is missing it does
        // nothing and can be called again later.
        if (!initialized && socket != null && manager != null) {
            initialized = true;
            Thread thread = new Thread("tunnel_in") {
                // A codec instance of its own for reading, apart from the one used for writing.
                private ProtocolCodec receiveProtocol = new ProtocolCodec() {
                    @Override
                    public boolean loggable() {
                        return TunnelConnection.this.loggable();
                    }

                    @Override
                    public void log(String text) {
                        TunnelConnection.this.log(text);
                    }
                };

                @Override
                public void run() {
                    ProtocolCodec.Message2 msg;
                    try {
                        if (inputStream == null)
                            inputStream = socket.getInputStream();
                        while (socket.isConnected()) {
                            msg = null;
                            try {
                                msg = receiveProtocol.readFrame(inputStream);
                                // A null frame or a closeIfError result ends the loop without
                                // setting closeStatus, so close then reports -152.
                                if (msg == null)
                                    break;
                                if (msg.closeIfError()) {
                                    break;
                                }
                            } catch (Exception e) {
                                // A read failure goes to the outer handler, which closes the
                                // tunnel with closeStatus -156.
                                throw e;
                            }

                            if (msg.flag == 0) {
                                // ping reply
                                lastRecvTime = timestamp();
                                // For example, a ping sent at 1000 and answered at 1040 gives a
                                // delay of 40.
                                pingDelay = lastRecvTime - lastSendTime;
                                if (loggable())
                                    log("ping in " + pingDelay + "ms");
                            } else if (msg.flag == 2) {
                                // tunnel registered
                                JSONObject info = new JSONObject(msg.text.toString());
                                // optInt yields 0 when "t" is missing, so a missing or
                                // non-positive value closes the tunnel with -168.
                                int version = info.optInt("t");
                                if (version <= 0) {
                                    closeStatus = -168;
                                    throw new Exception("tunnel does not support tunnel");
                                }
                                // Either list may be absent and is then passed to TunnelFilter as
                                // null.
                                JSONArray wl = info.optJSONArray("wl");
                                JSONArray bl = info.optJSONArray("bl");
                                TunnelFilter filter = new TunnelFilter(wl, bl);
                                if (loggable()) {
                                    log("tunnel reged, wl=" + wl + ", bl=" + bl);
                                }
                                manager.onTunnelFilterUpdated(TunnelConnection.this, filter);

                            } else if (msg.flag == 3) {
                                // The code is set before throwing; the outer handler keeps it
                                // because this exception is not an IOException.
                                closeStatus = -160;
                                throw new Exception("tunnel server register fail");

                            } else if (msg.flag == 6) {
                                closeStatus = -167;
                                throw new Exception("tunnel server has been full");

                            } else if (msg.flag == 83) {
                                // server address list
                                JSONArray array = new JSONArray(msg.text.toString());
                                // Each entry needs host "s" and port "p"; a missing key throws a
                                // JSONException, which ends the reader and closes with -152.
                                int len = array.length();
                                SocketAddress[] addresses = new SocketAddress[len];
                                for (int i = 0; i < len; i++) {
                                    JSONObject addrJson = array.getJSONObject(i);
                                    addresses[i] = new InetSocketAddress(addrJson.getString("s"), addrJson.getInt("p"));
                                }
                                manager.onAddresses(TunnelConnection.this, addresses);
                            } else if (msg.flag == 103) {
                                // response data
                                JSONObject info = new JSONObject(msg.text.toString());
                                // Id and status code are required keys; headers are optional, and
                                // the body is copied out of the frame buffer.
                                TunnelResponse resp = new TunnelResponse();
                                resp.id = info.getString("i");
                                resp.statusCode = info.getInt("c");
                                resp.headers = info.optJSONObject("h");
                                resp.body = msg.buffer.toByteArray();
                                manager.onResponse(resp);
                            } else {
                                if (loggable()) {
                                    log("unsupported tunnel type " + msg);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Only an IOException overrides closeStatus, so codes set just before
                        // throwing (-160, -167, -168) reach the manager unchanged.
                        String stackTrace = Log.getStackTraceString(e);
                        if (loggable()) {
                            log("recv error :" + stackTrace);
                        }
                        com.dianping.util.Logger.w("recv error :" + stackTrace);
                        recvException = e;
                        if (e instanceof IOException) {
                            closeStatus = -156;
                        }
                    } finally {
                        // Every exit from the reader, normal or not, closes the tunnel and so
                        // notifies the manager.
                        close();
                    }

                }
            };
            thread.start();
        }
    }

    @Override
    public void bindSocket(Socket socket) {
        // A null argument keeps the socket already held, and streams are then taken from it again.
        if (socket != null) {
            this.socket = socket;
        }
        try {
            if (this.socket != null) {
                inputStream = this.socket.getInputStream();
                outputStream = this.socket.getOutputStream();
            }
        } catch (Exception e) {
            // On failure the streams stay as they were; send, sendPing and the reader fetch them
            // lazily when null.
            e.printStackTrace();
        }
    }

    @Override
    public Socket getSocket() {
        return socket;
    }

    @Override
    public void attach(AbstractTunnelManager tunnelManager) {
        // A null manager is ignored so an earlier one stays attached.
        if (tunnelManager != null) {
            this.manager = tunnelManager;
        }
    }

    @Override
    public void onReady() {
        // At most one ping thread is started per connection, however often onReady is called.
        if (pingThread == null) {
            pingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!closed) {
                        try {
                            // After an interrupt from close, the rest of this pass still runs once
                            // before the loop sees closed.
                            Thread.sleep(30 * 1000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Both times start at 0, so the first pass pings; e.g. sent at 60000 and
                        // answered at 60040 means the next pass pings again.
                        if (lastSendTime <= lastRecvTime) {
                            try {
                                Logger.d("start ping.");
                                sendPing();
                            } catch (Exception e) {
                                e.printStackTrace();
                                close();
                            }
                        } else {
                            // 若ping超时，关闭连接
                            if (manager.getConnectTimeout() > 0) {
                                if (timestamp() - lastSendTime > manager.getConnectTimeout()) {
                                    String ip = "";
                                    try {
                                        // The address is only for the report; any failure leaves
                                        // it empty.
                                        ip = socket.getInetAddress().getHostAddress();
                                    } catch (Exception e) {
                                    }
                                    Logger.d("ping timeout");
                                    // -158 goes only to the report; close still hands the manager
                                    // closeStatus, which is normally -1 here and becomes -152.
                                    NVNetworkMonitor.getStorage().report(0L, "ping_timeout", 0, 1, -158, 0, 0, 0, ip);

                                    close();
                                }
                            }
                        }
                    }
                }
            });
            pingThread.start();
        }
    }
}
