package com.sankuai.meituan.retrofit2.callfactory.urlconnection;

import com.sankuai.meituan.retrofit2.Header;
import com.sankuai.meituan.retrofit2.Request;
import com.sankuai.meituan.retrofit2.ResponseBody;
import com.sankuai.meituan.retrofit2.raw.RawCall;
import com.sankuai.meituan.retrofit2.raw.RawResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Retrofit-style HTTP client library (outside code, not served by any registry): only the members the
 * project calls, making real calls over HttpURLConnection.
 */
public class UrlConnectionCallFactory implements RawCall.Factory {
    private final int connectTimeout;
    private final int readTimeout;

    private UrlConnectionCallFactory(int connectTimeout, int readTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    public static UrlConnectionCallFactory create() {
        return create(15000, 15000);
    }

    public static UrlConnectionCallFactory create(int connectTimeout, int readTimeout) {
        return new UrlConnectionCallFactory(connectTimeout, readTimeout);
    }

    @Override
    public RawCall get(final Request request) {
        return new RawCall() {
            @Override
            public RawResponse execute() throws IOException {
                HttpURLConnection connection = (HttpURLConnection) new URL(request.url()).openConnection();
                try {
                    connection.setConnectTimeout(connectTimeout);
                    connection.setReadTimeout(readTimeout);
                    connection.setRequestMethod(request.method());
                    for (Header header : request.headers()) {
                        connection.addRequestProperty(header.getName(), header.getValue());
                    }
                    if (request.body() != null) {
                        connection.setDoOutput(true);
                        if (request.body().contentType() != null) {
                            connection.setRequestProperty("Content-Type", request.body().contentType());
                        }
                        connection.setFixedLengthStreamingMode(request.body().content().length);
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(request.body().content());
                        }
                    }
                    int code = connection.getResponseCode();
                    List<Header> headers = new ArrayList<>();
                    for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                        if (entry.getKey() != null) {
                            for (String value : entry.getValue()) {
                                headers.add(new Header(entry.getKey(), value));
                            }
                        }
                    }
                    InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
                    return new RawResponse(request.url(), code, connection.getResponseMessage(), headers,
                            new ResponseBody(readAll(in)));
                } finally {
                    connection.disconnect();
                }
            }
        };
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream input = in) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = input.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
        }
        return out.toByteArray();
    }
}
