package stub;

import com.dianping.nvnetwork.tunnel.Encrypt.SecureProtocolData;
import com.dianping.nvnetwork.tunnel.Encrypt.SocketSecureManager;
import com.dianping.nvnetwork.tunnel.protocol.ProtocolCodec;
import com.dianping.nvnetwork.tunnel.protocol.SecureProtocol;
import com.dianping.nvnetwork.tunnel.tool.SecureTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;

import org.json.JSONObject;

/**
 * Stand-in for the tunnel server, on 127.0.0.1, speaking the plain frames (ProtocolCodec) or, when made secure, the
 * secure frames (SecureProtocol) the client writes. On connect it registers the tunnel (flag 2); it answers pings
 * (0) and requests (102: {"m","u","h","i"} and the body) with what a test put at the URL (103: {"i","c","h"} and the
 * body; 404 when nothing is there), unless told to stay silent. Secure: a key request (64, the client's RSA public
 * key) gets a fresh AES key encrypted with it, with its id "t" and index "b" (65), after the delay a test sets; a
 * request under a key it no longer has gets error 69 with "s" 66 (key expired); encrypted requests are answered
 * encrypted. Push: {@link #push} sends data for a command (151); what the client pushes up (150) is kept.
 */
public class TunnelStubServer implements AutoCloseable {

    private final boolean secure;
    private final ServerSocket server;
    private final Map<String, byte[]> answers = new ConcurrentHashMap<>();
    private final Map<String, String> keys = new ConcurrentHashMap<>();
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    /** "plain|secure METHOD URL BODY" per request received. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Push messages received (command length, command, data). */
    public final List<byte[]> pushedUp = new CopyOnWriteArrayList<>();
    public volatile long keyDelay;
    public volatile boolean silent;

    public TunnelStubServer(boolean secure) throws IOException {
        this.secure = secure;
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::accept, "tunnel-stub");
        thread.setDaemon(true);
        thread.start();
    }

    public SocketAddress address() {
        return new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getLocalPort());
    }

    public void put(String url, byte[] body) {
        answers.put(url, body);
    }

    public void expireKeys() {
        keys.clear();
    }

    public void push(String command, byte[] data) throws IOException {
        byte[] name = command.getBytes(StandardCharsets.UTF_8);
        byte[] message = ByteBuffer.allocate(2 + name.length + data.length).putShort((short) name.length).put(name).put(data).array();
        for (Socket client : clients) {
            write(client.getOutputStream(), 151, "", message, false);
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                clients.add(client);
                new Thread(() -> serve(client), "tunnel-stub-client").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            String register = new JSONObject().put("t", 1).put("wl", new org.json.JSONArray()).put("bl", new org.json.JSONArray()).toString();
            if (!secure) {
                plain.writeFrame(out, 2, register, null, 0, 0);
                ProtocolCodec.Message2 frame;
                while ((frame = plain.readFrame(in)) != null) {
                    byte[] body = frame.buffer.toByteArray();
                    if (frame.flag == 0) {
                        plain.writeFrame(out, 0, null, null, 0, 0);
                    } else if (frame.flag == 102 && !silent) {
                        JSONObject request = new JSONObject(frame.text.toString());
                        byte[] answer = answer("plain", request, body);
                        plain.writeFrame(out, 103, head(request, answer).toString(), answer, 0, answer == null ? 0 : answer.length);
                    }
                }
            } else {
                write(out, 2, "", SecureTools.pack(register, null), false);
                SecureProtocolData frame;
                while ((frame = secureProtocol.read(in)) != null) {
                    serveSecure(out, frame);
                }
            }
        } catch (Exception e) {
            if (!client.isClosed()) {
                e.printStackTrace();
            }
        } finally {
            clients.remove(client);
        }
    }

    private void serveSecure(OutputStream out, SecureProtocolData frame) throws Exception {
        String key = null;
        JSONObject clear = frame.payload.isEmpty() ? new JSONObject() : new JSONObject(frame.payload);
        if (frame.isSecure) {
            key = keys.get(clear.optString("t") + "/" + clear.optString("b"));
            if (key == null) {
                write(out, 69, new JSONObject().put("i", clear.optString("i")).toString(),
                        SecureTools.pack(new JSONObject().put("s", 66).toString(), null), false);
                return;
            }
            frame.array = SocketSecureManager.newInstance().decryptData(frame.array, key);
        }
        SecureTools.ParseData data = SecureTools.parseData(frame.array);
        if (frame.flag == 0) {
            write(out, 0, "", null, false);
        } else if (frame.flag == 64) {
            sendKey(out, new JSONObject(data.secureLoad).getString("k"));
        } else if (frame.flag == 150) {
            pushedUp.add(data.rsp);
        } else if (frame.flag == 102 && !silent) {
            JSONObject request = new JSONObject(data.secureLoad);
            byte[] answer = answer(key == null ? "plain" : "secure", request, data.rsp);
            byte[] packed = SecureTools.pack(head(request, answer).toString(), answer);
            if (key == null) {
                write(out, 103, "", packed, false);
            } else {
                clear.remove("i");
                write(out, 103, clear.toString(), SocketSecureManager.newInstance().encryptData(packed, key), true);
            }
        }
    }

    private void sendKey(OutputStream out, String publicKey) throws Exception {
        byte[] aes = new byte[16];
        new SecureRandom().nextBytes(aes);
        String t = "t" + System.nanoTime();
        keys.put(t + "/b1", Base64.getEncoder().encodeToString(aes));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
        String sealed = Base64.getEncoder().encodeToString(rsa.doFinal(aes));
        Thread.sleep(keyDelay);
        write(out, 65, "", SecureTools.pack(new JSONObject().put("t", t).put("b", "b1").put("k", sealed).toString(), null), false);
    }

    private byte[] answer(String mode, JSONObject request, byte[] body) throws Exception {
        String url = request.getString("u");
        requests.add(mode + " " + request.getString("m") + " " + url + " " + new String(body, StandardCharsets.UTF_8));
        return answers.get(url);
    }

    private static JSONObject head(JSONObject request, byte[] answer) throws Exception {
        return new JSONObject().put("i", request.getString("i")).put("c", answer == null ? 404 : 200)
                .put("h", new JSONObject().put("Content-Type", "text/plain"));
    }

    private synchronized void write(OutputStream out, int flag, String payload, byte[] array, boolean isSecure) throws IOException {
        int clear = payload.getBytes(StandardCharsets.UTF_8).length;
        secureProtocol.write(out, flag, payload, array, isSecure, clear + (array == null ? 0 : array.length), clear);
    }

    private final ProtocolCodec plain = new ProtocolCodec() {
        @Override
        public boolean loggable() {
            return false;
        }

        @Override
        public void log(String text) {
        }
    };

    private final SecureProtocol secureProtocol = new SecureProtocol() {
        @Override
        public boolean loggable() {
            return false;
        }

        @Override
        public void log(String msg) {
        }
    };

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket client : clients) {
            client.close();
        }
    }
}
