package stub;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers the app talks to (image, config, upload and download hosts under {@code .example}, which
 * the tests' hosts file points at 127.0.0.1). A small HTTP/1.1 server (HTTPS with {@link #https}, using the key store
 * the build makes in {@code target/stub-tls.p12}): it serves what a test put at a path, answers 304 when the
 * request's If-None-Match names the ETag put with it, and keeps every request it received, with a gzip body (by its
 * header or its magic bytes) already unzipped, for the test to read. A path nobody put answers 404.
 */
public class HttpStubServer implements AutoCloseable {

    public static final String KEY_STORE = "target/stub-tls.p12";

    /** One request as the server received it; header names are lower case. */
    public static class Received {
        public final String method;
        public final String uri;
        public final Map<String, String> headers;
        public final byte[] body;

        Received(String method, String uri, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.uri = uri;
            this.headers = headers;
            this.body = body;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    private static class Answer {
        final int status;
        final Map<String, String> headers;
        final byte[] body;

        Answer(int status, Map<String, String> headers, byte[] body) {
            this.status = status;
            this.headers = headers;
            this.body = body;
        }
    }

    private final ServerSocket server;
    private final Map<String, Answer> answers = new ConcurrentHashMap<>();
    public final List<Received> received = new CopyOnWriteArrayList<>();

    public HttpStubServer(int port) throws IOException {
        this(new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")));
    }

    private HttpStubServer(ServerSocket socket) {
        server = socket;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket client = server.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(client);
                            }
                        }).start();
                    } catch (IOException closed) {
                        return;
                    }
                }
            }
        }, "HttpStubServer");
        thread.setDaemon(true);
        thread.start();
    }

    /** An HTTPS server with the build's key store (its certificate names every https host of the code). */
    public static HttpStubServer https(int port) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return new HttpStubServer(context.getServerSocketFactory().createServerSocket(port, 50,
                InetAddress.getByName("127.0.0.1")));
    }

    /** Serves the body at the path (the query is not part of it); header pairs follow the content type. */
    public HttpStubServer put(String path, int status, String contentType, byte[] body, String... headerPairs) {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", contentType);
        for (int i = 0; i + 1 < headerPairs.length; i += 2) {
            headers.put(headerPairs[i], headerPairs[i + 1]);
        }
        answers.put(path, new Answer(status, headers, body));
        return this;
    }

    public HttpStubServer put(String path, String contentType, byte[] body) {
        return put(path, 200, contentType, body);
    }

    public HttpStubServer put(String path, String json) {
        return put(path, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    /** The requests received at the path. */
    public List<Received> at(String path) {
        List<Received> list = new CopyOnWriteArrayList<>();
        for (Received r : received) {
            if (r.uri.equals(path) || r.uri.startsWith(path + "?")) {
                list.add(r);
            }
        }
        return list;
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = new LinkedHashMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            // Only a body announced by Content-Length is read. A request sent with
            // Transfer-Encoding: chunked gets an empty body here, whereas an HTTP/1.1 server
            // decodes chunked request bodies.
            byte[] body = headers.containsKey("content-length")
                    ? readFully(in, Integer.parseInt(headers.get("content-length"))) : new byte[0];
            boolean gzipMagic = body.length > 2 && body[0] == (byte) 0x1f && body[1] == (byte) 0x8b;
            if ("gzip".equalsIgnoreCase(headers.get("content-encoding")) || gzipMagic) {
                body = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
            }
            String uri = requestLine[1];
            received.add(new Received(requestLine[0], uri, headers, body));
            String path = uri.contains("?") ? uri.substring(0, uri.indexOf('?')) : uri;
            Answer answer = answers.get(path);
            if (answer == null) {
                answer = new Answer(404, new LinkedHashMap<String, String>(), "not found".getBytes(StandardCharsets.UTF_8));
            } else if (answer.headers.containsKey("ETag") && answer.headers.get("ETag").equals(headers.get("if-none-match"))) {
                answer = new Answer(304, answer.headers, new byte[0]);
            }
            SimpleDateFormat date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
            date.setTimeZone(TimeZone.getTimeZone("GMT"));
            // The reason phrase is "OK" for any status below 400 and "Error" otherwise, instead of
            // the standard phrase for each code, such as "Not Modified" or "Not Found".
            StringBuilder head = new StringBuilder("HTTP/1.1 " + answer.status + " " + (answer.status < 400 ? "OK" : "Error") + "\r\n");
            head.append("Date: ").append(date.format(new Date())).append("\r\n");
            for (Map.Entry<String, String> header : answer.headers.entrySet()) {
                head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
            }
            head.append("Content-Length: ").append(answer.status == 304 ? 0 : answer.body.length).append("\r\n");
            head.append("Connection: close\r\n\r\n");
            OutputStream out = socket.getOutputStream();
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            if (answer.status != 304 && !"HEAD".equals(requestLine[0])) {
                out.write(answer.body);
            }
            out.flush();
        } catch (Exception ignored) {
            // the client went away
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        int read = 0;
        while (read < length) {
            int n = in.read(bytes, read, length - read);
            if (n < 0) {
                break;
            }
            read += n;
        }
        return bytes;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    @Override
    public void close() {
        try {
            server.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
