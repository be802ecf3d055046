package stub;

import com.dianping.nvnetwork.packet.AckMaskPacket;
import com.dianping.nvnetwork.packet.BasePacket;
import com.dianping.nvnetwork.packet.ResponseChunk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

/**
 * Stand-in for the UDP fallback server, on 127.0.0.1. It answers a ping (type 1) after the delay a test sets with a
 * chunk of count 0 under the ping's id; a request (type 2: gzip of a NUL-terminated {"m","u","h"} header and the
 * body) with what a test put at its URL, as gzip of a NUL-terminated {"c","h"} header and the body cut into chunks
 * (type 3: count, index, data); an ack mask (type 5: time, then one bit per chunk received) by sending again the
 * chunks whose bit is clear. A test can have it drop a chunk's first sending, and reads the URLs and acks it got.
 */
public class UdpStubServer implements AutoCloseable {

    private final DatagramSocket socket;
    private final Map<String, byte[]> answers = new ConcurrentHashMap<>();
    private final Map<Integer, ResponseChunk[]> sent = new ConcurrentHashMap<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final List<String> acks = new CopyOnWriteArrayList<>();
    public volatile long pingDelay;
    public volatile int chunkSize = 1384;
    public volatile int dropOnce = -1;

    public UdpStubServer() throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        Thread thread = new Thread(this::serve, "udp-stub");
        thread.setDaemon(true);
        thread.start();
    }

    public SocketAddress address() {
        return socket.getLocalSocketAddress();
    }

    public void put(String url, byte[] body) {
        answers.put(url, body);
    }

    private void serve() {
        byte[] buffer = new byte[65536];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                int type = buffer[packet.getOffset()] & 255;
                if (type == 1) {
                    pong(packet);
                } else if (type == 2) {
                    answer(packet);
                } else if (type == 5) {
                    resend(packet);
                }
            } catch (Exception e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void pong(DatagramPacket packet) throws Exception {
        BasePacket ping = new AckMaskPacket();
        ping.decode(packet);
        final SocketAddress from = packet.getSocketAddress();
        final ResponseChunk pong = new ResponseChunk();
        pong.id = ping.id;
        new Thread(() -> {
            try {
                Thread.sleep(pingDelay);
                send(pong, from);
            } catch (Exception ignored) {
            }
        }).start();
    }

    private void answer(DatagramPacket packet) throws Exception {
        BasePacket header = new AckMaskPacket();
        byte[] data = unzip(header.decode(packet));
        int end = 0;
        while (data[end] != 0) {
            end++;
        }
        JSONObject request = new JSONObject(new String(data, 0, end, StandardCharsets.UTF_8));
        String url = request.getString("u");
        requests.add(request.getString("m") + " " + url + " " + new String(data, end + 1, data.length - end - 1, StandardCharsets.UTF_8));
        byte[] body = answers.get(url);
        JSONObject head = new JSONObject().put("c", body == null ? 404 : 200)
                .put("h", new JSONObject().put("Content-Type", "text/plain"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(head.toString().getBytes(StandardCharsets.UTF_8));
            gzip.write(0);
            gzip.write(body == null ? new byte[0] : body);
        }
        byte[] zipped = bytes.toByteArray();
        int count = (zipped.length + chunkSize - 1) / chunkSize;
        ResponseChunk[] chunks = new ResponseChunk[count];
        for (int i = 0; i < count; i++) {
            chunks[i] = new ResponseChunk();
            chunks[i].id = header.id;
            chunks[i].count = count;
            chunks[i].index = i;
            chunks[i].data = Arrays.copyOfRange(zipped, i * chunkSize, Math.min(zipped.length, (i + 1) * chunkSize));
        }
        sent.put(header.id, chunks);
        for (ResponseChunk chunk : chunks) {
            if (chunk.index == dropOnce) {
                dropOnce = -1;
            } else {
                send(chunk, packet.getSocketAddress());
            }
        }
    }

    private void resend(DatagramPacket packet) throws Exception {
        AckMaskPacket ack = new AckMaskPacket();
        ByteBuffer payload = ByteBuffer.wrap(ack.decode(packet));
        ack.time = payload.getShort() & 65535;
        ack.mask = new byte[payload.remaining()];
        payload.get(ack.mask);
        ResponseChunk[] chunks = sent.get(ack.id);
        acks.add(ack.id + " " + ack.toBitString(chunks == null ? 0 : chunks.length));
        if (chunks != null) {
            for (ResponseChunk chunk : chunks) {
                if (!ack.get(chunk.index)) {
                    send(chunk, packet.getSocketAddress());
                }
            }
        }
    }

    private void send(ResponseChunk chunk, SocketAddress to) throws IOException {
        DatagramPacket packet = chunk.toPacket();
        packet.setSocketAddress(to);
        socket.send(packet);
    }

    private static byte[] unzip(byte[] zipped) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(zipped))) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
        return out.toByteArray();
    }

    @Override
    public void close() {
        socket.close();
    }
}
