/*
 * Sends a Request over HttpURLConnection once the returned Observable is subscribed. send sets the
 * timeouts, method and headers, writes the body if there is one, then reads the status, headers
 * and body into a Response. Any status, 4xx and 5xx included, is emitted as a Response whose
 * success flag is true only for 2xx; only an IOException becomes onError.
 */
package com.dianping.nvnetwork.executor.http;

import com.dianping.nvnetwork.Request;
import com.dianping.nvnetwork.Response;
import com.dianping.nvnetwork.executor.RequestExecutor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;

/**
 * 通过 HTTP 发送请求：请求的方法、头和请求体；2xx 为成功，连接失败时发出错误
 */
public class HttpExecutor implements RequestExecutor {

    @Override
    public Observable<Response> execute(final Request request) {
        // Nothing is sent until subscription, and the work runs on the subscribing thread because
        // no scheduler is applied here.
        return Observable.create(new Observable.OnSubscribe<Response>() {
            @Override
            public void call(Subscriber<? super Response> subscriber) {
                try {
                    Response response = send(request);
                    // Results are dropped once the subscriber has unsubscribed, so a cancelled
                    // call gets no late events.
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onNext(response);
                        subscriber.onCompleted();
                    }
                } catch (IOException e) {
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onError(e);
                    }
                }
            }
        });
    }

    private static Response send(Request request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.url()).openConnection();
        try {
            // A timeout of zero or less falls back to 15000 ms, and the same value is used for
            // both connect and read.
            int timeout = request.getTimeout() > 0 ? request.getTimeout() : 15000;
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod(request.method());
            if (request.getHeaders() != null) {
                for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            InputStream body = request.getBodyStream();
            // A body stream takes precedence over the string body; the string is sent as its UTF-8
            // bytes.
            if (body == null && request.getBody() != null) {
                body = new java.io.ByteArrayInputStream(request.getBody().getBytes("UTF-8"));
            }
            if (body != null) {
                // setDoOutput is needed for the connection to send a body; with no body the
                // request goes out without one.
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    copy(body, out);
                }
            }
            int code = connection.getResponseCode();
            HashMap<String, String> headers = new HashMap<>();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                // The status line comes back under a null key and is skipped; when a header
                // repeats, only its first value is kept.
                if (header.getKey() != null && !header.getValue().isEmpty()) {
                    headers.put(header.getKey(), header.getValue().get(0));
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Codes of 400 and up are read from the error stream, which can be null; in that case
            // the body stays empty.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in != null) {
                try (InputStream input = in) {
                    copy(input, bytes);
                }
            }
            // code / 100 == 2 is true only for 200 to 299: for example, 204 / 100 is 2, but 304 /
            // 100 is 3.
            return new Response.Builder().setStatusCode(code).setHeaders(headers).setBody(bytes.toByteArray())
                    .setSuccess(code / 100 == 2).build();
        } finally {
            // The connection is released in finally, so this also happens when reading throws.
            connection.disconnect();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        // read returns -1 at the end of the stream, which ends the copy.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }
}
