/*
 * Runs one tunnel connection over a bound socket: outgoing requests, heartbeats, pushes and
 * key-exchange frames are framed by a SecureProtocol, and incoming frames are decrypted where
 * needed and reported to an attached AbstractTunnelManager. The manager must be attached and the
 * socket bound before init, which starts the "tunnel_in" reader thread; onReady then registers
 * with the SocketSecureManager, starts key negotiation if no key exists and starts the 30-second
 * ping thread. Every outgoing path ends in writeFrame, which serialises writes on this object so
 * frames from callers, the ping thread and the key manager do not interleave. close tears down
 * both threads and the streams, then reports the broken tunnel with a reason code that the reader
 * thread may have set before it.
 */
package com.dianping.nvnetwork.tunnel.connection;

import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.dianping.nvnetwork.NVNetworkMonitor;
import com.dianping.nvnetwork.NetworkConfig;
import com.dianping.nvnetwork.util.Logger;
import com.dianping.nvnetwork.tunnel.AbstractTunnelManager;
import com.dianping.nvnetwork.tunnel.Encrypt.SecureProtocolData;
import com.dianping.nvnetwork.tunnel.Encrypt.SocketSecureCell;
import com.dianping.nvnetwork.tunnel.Encrypt.SocketSecureManager;
import com.dianping.nvnetwork.tunnel.TunnelRequest;
import com.dianping.nvnetwork.tunnel.TunnelResponse;
import com.dianping.nvnetwork.tunnel.Tunnel;
import com.dianping.nvnetwork.tunnel.TunnelFilter;
import com.dianping.nvnetwork.tunnel.protocol.SecureProtocol;
import com.dianping.nvnetwork.tunnel.tool.SecureTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecureTunnel implements SocketSecureCell, Tunnel {

    /**
     * Replaced only by a non-null argument to bindSocket; init does not start reading while it is
     * null.
     */
    private Socket socket;

    /**
     * Taken eagerly in bindSocket, or lazily inside writeFrame under the object lock if that
     * failed.
     */
    private OutputStream outputStream;

    /**
     * Read only by the reader thread; close() closes it as part of teardown.
     */
    private InputStream inputStream;

    private String emptyJson = "{}";

    /**
     * Makes init start the reader thread at most once.
     */
    private boolean initialized = false;

    /**
     * Being non-null also marks onReady as done, so later onReady calls do nothing.
     */
    private Thread pingThread = null;

    /**
     * Volatile because the ping thread polls it while close() may set it from the reader thread or
     * any caller.
     */
    private volatile boolean closed = false;

    /**
     * Taken from manager.timestamp() just before a heartbeat is written; while it is newer than
     * lastPongTime a heartbeat is still unanswered.
     */
    private long lastPingTime;

    private long lastPongTime;

    /**
     * Set when a pong (flag 0) arrives, e.g. ping at 1000 and pong at 1040 gives 40 ms.
     */
    private long pingLatency;

    /**
     * Holds the exception that ended the reader thread.
     */
    private Exception error;

    private AbstractTunnelManager manager;

    /**
     * Stays -1 until a cause is known; the reader sets -156, -160, -167 or -168 before closing,
     * and close() falls back to -152.
     */
    private int closeReason = -1;

    /**
     * Writer-side protocol instance; the reader thread builds its own, and both route logging
     * through the manager.
     */
    private SecureProtocol protocol = new SecureProtocol() {
        @Override
        public boolean loggable() {
            return SecureTunnel.this.loggable();
        }

        @Override
        public void log(String msg) {
            SecureTunnel.this.log(msg);
        }
    };

    /**
     * Holds the key state: isEncrypted tells whether a key exists, and it decrypts payloads and
     * receives key-exchange frames.
     */
    private SocketSecureManager secureManager;

    public SecureTunnel() {
        secureManager = SocketSecureManager.newInstance();
    }

    /**
     * Needs an attached manager, since both notifications go through it.
     */
    @Override
    public void close() {
        // The volatile flag makes a repeated call a no-op, e.g. the reader's finally block after a
        // ping timeout already closed the tunnel.
        if (!closed) {
            closed = true;

            if (pingThread != null) {
                // Wakes the ping thread out of its 30-second sleep so it can see closed and leave
                // its loop.
                pingThread.interrupt();
            }

            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                // Deregistering before the socket closes keeps the key manager from writing to
                // this tunnel again; failures here are ignored so the notifications still run.
                secureManager.removeSocketSecureHandler(this);
                socket.close();
            } catch (Exception e) {
            }

            if (closeReason == -1) {
                closeReason = -152;
            }

            //通知manager Tunnel已断开，再通过Message告知断开事件
            manager.onTunnelBroken(this, closeReason);

            // what=2 tells the manager's push listeners about the disconnect, after onTunnelBroken
            // has handled the tunnel itself.
            Message message = new Message();
            message.what = 2;
            manager.onPush(this, message);
        }
    }
    /**
     * Only what=150 is handled: message.obj must be a byte array, which is sent as a 150 frame; a
     * wrong type is caught and nothing is sent, while a write failure closes the tunnel.
     */
    @Override
    public void onMessage(Message message) {

        if (message == null) {
            return;
        }

        if (message.what == 150) {

            SecureProtocolData secureProtocolData = new SecureProtocolData();
            boolean createData = true;

            try {
                byte[] sendByte = (byte[]) message.obj;
                secureProtocolData.flag = 150;
                //根据扩展协议状态判断出来
                secureProtocolData.isSecure = isSecureEnabled();
                secureProtocolData.source = sendByte;
            } catch (Exception e) {
                //设置为不创建
                createData = false;
                e.printStackTrace();
            }

            if (createData) {
                try {
                    write(secureProtocolData);
                } catch (IOException e) {
                    close();
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Used as the prefix of every log line: the remote address, or the socket's own text when
     * there is none.
     */
    public String toString() {
        SocketAddress address = socket.getRemoteSocketAddress();
        return address == null ? socket.toString() : address.toString();
    }

    /**
     * The timestamp is taken before writing so the ping thread treats the heartbeat as outstanding
     * from that moment.
     */
    public void sendPing() throws IOException {
        lastPingTime = timestamp();
        SecureProtocolData protocolData = new SecureProtocolData();
        protocolData.flag = SecureProtocol.DataPacketType.HEARTBEAT.getType();
        write(protocolData);
    }

    /**
     * Called when the tunnel is usable; registers with the key manager, pushes what=1 to the
     * manager, starts key exchange if needed and starts the ping loop.
     */
    @Override
    public void onReady() {

        if (pingThread == null) {

            //ready之后就已经初始化完成 随时准备接收数据，加入加密handler列表
            secureManager.addSocketSecureHandler(this);

            //准备成功之后, 通知manager
            Message message = new Message();
            message.what = 1;
            manager.onPush(this, message);

            //在没有密钥且启用加密的情况下，发送密钥协议
            if (!secureManager.isEncrypted() && isSecureEnabled()) {
                secureManager.init();
            }

            // Each pass sleeps 30 s; if a heartbeat is unanswered and older than the connect
            // timeout it reports ping_timeout and closes, otherwise it sends a new heartbeat.
            // Example: timeout 15000, ping at t=0 with no pong, check at t=30000 gives 30000 >
            // 15000 and the tunnel closes. While a ping is outstanding no new one is sent.
            pingThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    while (!closed) {
                        try {
                            // After an interrupt from close() the rest of the pass still runs
                            // once; the resulting close or failed send is harmless because close
                            // is a no-op by then.
                            Thread.sleep(30000L);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        if (lastPingTime > lastPongTime) {
                            if (manager.getConnectTimeout() > 0 && (timestamp() - lastPingTime) > manager.getConnectTimeout()) {
                                String ip = "";
                                try {
                                    ip = socket.getInetAddress().getHostAddress();
                                } catch (Exception e) {
                                }
                                Logger.d("Tunnel ping timeout~");
                                NVNetworkMonitor.getStorage().report(0L,"ping_timeout",0,1,-158,0,0,0,ip);
                                close();
                            }
                        } else {
                            try {
                                Logger.d("Tunnel start ping~.");
                                sendPing();
                            } catch (Exception e) {
                                e.printStackTrace();
                                close();
                            }
                        }
                    }
                }
            });
            pingThread.start();
        }
    }

    /**
     * Marks every frame built here as secure unless a subclass overrides it.
     */
    public boolean isSecureEnabled(){
        return true;
    }

    /**
     * A compressed request needs a key, so without one it is aborted through the manager;
     * otherwise key exchange is started without waiting and the request goes out as an
     * HTTP_REQUEST frame whose JSON header carries method, headers, url and id.
     */
    @Override
    public void send(TunnelRequest req) throws IOException, JSONException {

        if (req.compressed && !secureManager.isEncrypted()) {
            manager.abortRequest(req.id);
        } else {
            boolean secure = isSecureEnabled();

            //在没有密钥且启用加密的情况下，发送密钥协议
            if (!secureManager.isEncrypted() && secure) {
                secureManager.init();
            }

            JSONObject jsonObj = new JSONObject();

            jsonObj.put("m", req.method);
            jsonObj.put("h", req.headers == null ? new JSONObject() : req.headers);
            jsonObj.put("u", req.url);
            jsonObj.put("i", req.id);
            // "t" carries the request priority when positive, else the manager's retry delay when
            // positive, else it is left out; e.g. priority 0 and retry delay 500 gives t=500.
            if (req.priority > 0) {
                jsonObj.put("t", req.priority);
            } else if (manager.getRetryDelay() > 0) {
                jsonObj.put("t", manager.getRetryDelay());
            }

            SecureProtocolData secureProtocolData = new SecureProtocolData();
            secureProtocolData.flag = SecureProtocol.DataPacketType.HTTP_REQUEST.getType();
            //真实数据
            secureProtocolData.securePayload = jsonObj.toString();
            secureProtocolData.isSecure = secure;
            secureProtocolData.id = req.id;
            // The request body travels as the raw byte source; the JSON header goes in
            // securePayload.
            secureProtocolData.source = req.buffer;
            sendSecure(secureProtocolData, req);
        }
    }

    /**
     * Builds the frame fields, then checks isSecure as left by SecureTools.createProtocolData: a
     * compressed request that would go out unencrypted is answered locally with status -146
     * instead of being sent.
     */
    private void sendSecure(SecureProtocolData secureProtocolData, TunnelRequest req) throws IOException {
        SecureTools.createProtocolData(secureProtocolData);
        if (req.compressed && !secureProtocolData.isSecure) {
            TunnelResponse resp = new TunnelResponse();
            resp.id = req.id;
            resp.statusCode = -146;
            manager.onResponse(resp);
        } else {
            //全部使用加密的全长度
            writeFrame(secureProtocolData.flag,
                    secureProtocolData.payload,
                    secureProtocolData.array,
                    secureProtocolData.isSecure,
                    secureProtocolData.totalLength,
                    secureProtocolData.noSecureLength);
        }
    }

    /**
     * Same framing as sendSecure without the request check; used for heartbeats, pushes and
     * key-exchange frames.
     */
    private void write(SecureProtocolData protocolData) throws IOException {
        SecureTools.createProtocolData(protocolData);
        //全部使用加密的全长度
        writeFrame(protocolData.flag,
                protocolData.payload,
                protocolData.array,
                protocolData.isSecure,
                protocolData.totalLength,
                protocolData.noSecureLength);
    }

    /**
     * The lock on this covers the lazy stream fetch and the whole frame write, so concurrent
     * writers cannot mix bytes of two frames.
     */
    private void writeFrame(int flag, String payload, byte[] data, boolean secure, int totalLength, int noSecureLength) throws IOException {
        synchronized (this) {
            if (outputStream == null) {
                //outputStream为空时从socket获取
                outputStream = socket.getOutputStream();
            }
            protocol.write(outputStream, flag, payload, data, secure, totalLength, noSecureLength);
        }
    }

    /**
     * The logging and clock helpers delegate to the manager, so they fail if no manager is
     * attached.
     */
    private boolean loggable() {
        return manager.loggable();
    }

    private void log(String msg) {
        manager.log(SecureTunnel.this + " " + msg);
    }

    private long timestamp() {
        return manager.timestamp();
    }

    /**
     * Starts the reader only when a socket and manager are present and init has not already run;
     * the reader's finally block calls close(), so each started reader is paired with a teardown.
     */
    @Override
    public void init() {
        if (!initialized && socket != null && manager != null) {
            initialized = true;

            //初始化和close对应
            new Thread("tunnel_in") {
                private SecureProtocol protocol = new SecureProtocol() {

                    @Override
                    public boolean loggable() {
                        return SecureTunnel.this.loggable();
                    }

                    @Override
                    public void log(String msg) {
                        SecureTunnel.this.log(msg);
                    }
                };

                @Override
                public void run() {
                    try {
                        // Fetches the stream lazily if bindSocket could not.
                        if (inputStream == null) {
                            inputStream = socket.getInputStream();
                        }
                        // Socket.isConnected stays true after the socket is closed, so the loop
                        // ends through a break or an exception rather than this condition.
                        while (socket.isConnected()) {

                            SecureProtocolData secureProtocolData = protocol.read(inputStream);
                            // A null frame or flag -1 means the stream has ended; the loop breaks
                            // and finally closes with the default reason.
                            if (secureProtocolData == null || secureProtocolData.flag == -1) {
                                break;
                            }
                            // Only secure frames that carry a payload header are decrypted; a
                            // decryption failure ends the connection.
                            if (secureProtocolData.isSecure && !SecureTools.isEmpty(secureProtocolData.payload)) {
                                //    解密
                                try {
                                    decryptPayload(secureProtocolData);
                                } catch (Exception e) {
                                    Logger.d("fail to encrypt data by DES : " + e.getMessage());
                                    break;
                                }
                            }
                            // Key-exchange frames go to the key manager with encryptFlag set to
                            // the frame flag.
                            if (SecureProtocol.DataPacketType.isSecureProtocol(secureProtocolData.flag)) {
                                //如果是密钥相关的数据，就交给密钥方法处理
                                secureProtocolData.encryptFlag = secureProtocolData.flag;
                                secureManager.handlerSecureProtocol(SecureTunnel.this, secureProtocolData);
                            } else if (secureProtocolData.flag == 0) {
                                lastPongTime = timestamp();
                                pingLatency = (lastPongTime - lastPingTime);
                                if (loggable()) {
                                    log("ping in " + (pingLatency) + "ms");
                                }
                            }  else if (secureProtocolData.flag == 2) {
                                handleTunnelRegister(secureProtocolData);
                            } else if (secureProtocolData.flag == 3) {
                                closeReason = -160;
                                throw new Exception("tunnel server register fail");
                            } else if (secureProtocolData.flag == 6) {
                                closeReason = -167;
                                throw new Exception("tunnel server has been full");
                            } else if (secureProtocolData.flag == 83) {
                                handleAddresses(secureProtocolData);
                            } else if (secureProtocolData.flag == 103) {
                                if (secureProtocolData.array != null) {
                                    handleResponse(secureProtocolData);
                                }
                            } else if (secureProtocolData.flag == 69) {
                                handleErrorResponse(secureProtocolData);
                            } else if (secureProtocolData.flag == 151) {
                                handleDataPush(secureProtocolData);
                            } else if (secureProtocolData.flag == 70) {
                                if(NetworkConfig.getInstance().isUseReceiptFailover()) {
                                    handleError(secureProtocolData);
                                }
                            } else if (loggable()) {
                                log("unsupported tunnel type " + secureProtocolData);
                            }
                        }
                    } catch (Exception e) {
                        String str = android.util.Log.getStackTraceString(e);
                        if (loggable()) {
                            log("recv error :" + str);
                        }
                        com.dianping.util.Logger.write("recv error :" + str);
                        error = e;

                        if (e instanceof IOException) {
                            closeReason = -156;
                        }
                    } finally {
                        close();
                    }
                }

                // Pushes the frame body to the manager as a what=4 message; frames without a body
                // are dropped.
                private void handleDataPush(SecureProtocolData secureProtocolData) {
                    if (secureProtocolData.array != null) {
                        Message message = new Message();
                        message.what = 4;
                        message.obj = secureProtocolData.array;
                        manager.onPush(SecureTunnel.this, message);
                    }
                }

                // The body's JSON part must be an array of objects with host "s" and int port "p",
                // each turned into an InetSocketAddress; any parse error drops the whole list and
                // the manager is not called.
                private void handleAddresses(SecureProtocolData secureProtocolData) {
                    if (!SecureTools.isEmpty(secureProtocolData.array)) {
                        SecureTools.ParseData parseData = SecureTools.parseData(secureProtocolData.array);
                        if (!SecureTools.isEmpty(parseData.secureLoad)) {
                            try {
                                JSONArray adrIds = new JSONArray(parseData.secureLoad);
                                SocketAddress[] addresses = new SocketAddress[adrIds.length()];
                                for (int i = 0; i < addresses.length; i++) {
                                    JSONObject object = adrIds.getJSONObject(i);
                                    SocketAddress socketAddress = new InetSocketAddress(object.getString("s"), object.getInt("p"));
                                    addresses[i] = socketAddress;
                                }
                                manager.onAddresses(SecureTunnel.this, addresses);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // Registration is accepted only when "t" is positive; otherwise reason -168 is set
                // and the non-JSON exception escapes to end the reader. Optional "wl" and "bl"
                // arrays, possibly null, build the TunnelFilter handed to the manager.
                private void handleTunnelRegister(SecureProtocolData secureProtocolData) throws Exception {
                    if (!SecureTools.isEmpty(secureProtocolData.array)) {
                        SecureTools.ParseData parseData = SecureTools.parseData(secureProtocolData.array);
                        if (!SecureTools.isEmpty(parseData.secureLoad)) {
                            try {
                                JSONObject body = new JSONObject(parseData.secureLoad);
                                int connections = body.optInt("t");
                                if (connections <= 0) {
                                    closeReason = -168;
                                    throw new Exception("tunnel does not support tunnel");
                                }

                                JSONArray whiteList = body.optJSONArray("wl");
                                JSONArray blackList = body.optJSONArray("bl");

                                TunnelFilter filter = new TunnelFilter(whiteList, blackList);

                                if (loggable()) {
                                    log("tunnel reged, wl=" + whiteList + ", bl=" + blackList);
                                }
                                manager.onTunnelFilterUpdated(SecureTunnel.this, filter);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // SecureTools.parseData splits the body into a JSON part and the raw response
                // body; "i" and "c" are required, so a missing one drops the response silently.
                private void handleResponse(SecureProtocolData secureProtocolData) {
                    TunnelResponse resp = new TunnelResponse();
                    try {
                        SecureTools.ParseData parseData = SecureTools.parseData(secureProtocolData.array);
                        JSONObject respData = new JSONObject(parseData.secureLoad);
                        resp.id = respData.getString("i");
                        resp.statusCode = respData.getInt("c");
                        resp.headers = respData.optJSONObject("h");
                        resp.body = parseData.rsp;
                    /*
                        s字段是json解出来的，encryptFlag是手动赋值
                        */
                        secureProtocolData.encryptFlag = respData.optInt("s", -1);
                        manager.onResponse(resp);

                        if (SecureProtocol.DataPacketType.isSecureException(secureProtocolData.encryptFlag)) {
                            secureManager.handlerSecureProtocol(SecureTunnel.this, secureProtocolData);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The guard tests the payload but the error JSON is parsed from the body; the
                // request id comes from the payload's "i".
                private void handleErrorResponse(SecureProtocolData secureProtocolData) {
                    if (!SecureTools.isEmpty(secureProtocolData.payload)) {
                        SecureTools.ParseData parseData = SecureTools.parseData(secureProtocolData.array);
                        if (!SecureTools.isEmpty(parseData.secureLoad)) {
                            TunnelResponse resp = new TunnelResponse();
                            try {
                                JSONObject errorBody = new JSONObject(new String(parseData.secureLoad));
                                if (!SecureTools.isEmpty(secureProtocolData.payload)) {
                                    JSONObject jsonObject = new JSONObject(secureProtocolData.payload);
                                    if (jsonObject.has("i")) {
                                        resp.id = jsonObject.getString("i");
                                    }
                                }

                                // "s" values map to -140 (key expired), -141 (tid missing), -142
                                // (key missing) or -143 (key timeout); other values leave the
                                // status unset. The response goes out only with an id, but the
                                // frame always reaches the key manager.
                                if (errorBody.has("s")) {
                                    //encrypt flag
                                    secureProtocolData.encryptFlag = errorBody.getInt("s");
                                    if (secureProtocolData.encryptFlag == SecureProtocol.DataPacketType.KEY_EXPIRED_RESPONSE.getType()) {
                                        //密钥过期
                                        resp.statusCode = -140;
                                    } else if (secureProtocolData.encryptFlag == SecureProtocol.DataPacketType.TID_NOEXIST_RESPONSE.getType()) {
                                        //tid不存在
                                        resp.statusCode = -141;
                                    } else if (secureProtocolData.encryptFlag == SecureProtocol.DataPacketType.KEY_NOEXIST_RESPONSE.getType()) {
                                        //密钥不存在
                                        resp.statusCode = -142;
                                    } else if (secureProtocolData.encryptFlag == SecureProtocol.DataPacketType.KEY_TIMEOUT_RESPONSE.getType()) {
                                        //密钥timeout
                                        resp.statusCode = -143;
                                    }

                                    if (!TextUtils.isEmpty(resp.id)) {
                                        manager.onResponse(resp);
                                    }

                                    secureManager.handlerSecureProtocol(SecureTunnel.this, secureProtocolData);
                                } else {
                                    // Without "s" the response gets -144 and is delivered even
                                    // when no id was found.
                                    resp.statusCode = -144;
                                    manager.onResponse(resp);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }

                // The payload must be JSON with non-empty "b" and "t"; the key looked up from them
                // decrypts the body in place. With no matching key the body stays as received.
                private void decryptPayload(SecureProtocolData secureProtocolData) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {

                    JSONObject decryptObject = new JSONObject(secureProtocolData.payload);

                    if (decryptObject.has("b") && decryptObject.has("t")) {
                        String b = decryptObject.getString("b");
                        String t = decryptObject.getString("t");
                        if (!SecureTools.isEmpty(b) && !SecureTools.isEmpty(t)) {
                            //从当前密钥列表获取b2key
                            String b2Key = secureManager.getB2keyByB2(t, b);
                            if (!SecureTools.isEmpty(b2Key)) {
                                secureProtocolData.array = secureManager.decryptData(secureProtocolData.array, b2Key);
                                log("decryptData,b2key value : ");
                            }
                        }
                    }
                }

                // The body is JSON with status "s" (default 0) and request id "i" (default null),
                // both passed to the manager; parse errors are only printed.
                private void handleError(SecureProtocolData secureProtocolData){
                    try {
                        JSONObject jsonErrorData = new JSONObject(new String(secureProtocolData.array));
                        int status = jsonErrorData.optInt("s", 0);
                        String reqId = jsonErrorData.optString("i", null);

                        manager.handleResponseError(status,reqId);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

    /**
     * A null argument keeps the bound socket and only refetches its streams; a stream that fails
     * to open stays null and is fetched later.
     */
    @Override
    public void bindSocket(Socket socket) {
        //socket为空时沿用已绑定的socket
        if(socket != null){
            this.socket = socket;
        }
        if (this.socket != null) {
            try {
                this.outputStream = this.socket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                this.inputStream = this.socket.getInputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public Socket getSocket() {
        return socket;
    }
    @Override
    public void attach(AbstractTunnelManager manager) {
        // A null manager is ignored, keeping any earlier one.
        if (manager != null) {
            this.manager = manager;
        }
    }

    @Override
    public void readSecure(SocketSecureCell secureCell) {

    }
    /**
     * The key manager's write path; a failed write closes the tunnel and reports false.
     */
    @Override
    public boolean writeSecure(SecureProtocolData secureProtocolData) {
        //发送失败后断开连接
        try {
            write(secureProtocolData);
        } catch (IOException e) {
            e.printStackTrace();
            close();
            return false;
        }
        return true;
    }

    @Override
    public Socket getSecureSocket() {
        return socket;
    }

    /**
     * 判断socket是否处于连接状态
     */
    public boolean isSocketConnected(){
        return socket.isConnected();

    }

    public void notifyMessage(Message msg){
        //do nothing ...
    }

}
