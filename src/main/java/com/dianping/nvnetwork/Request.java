/*
 * Describes one HTTP request. A mutable Builder collects the URL, method, headers, body stream and
 * flags, and build hands it to the Request constructor, which copies each field. Every request
 * gets an id from RequestIdGenerator unless the builder already carries one.
 */
package com.dianping.nvnetwork;

import java.io.InputStream;
import java.net.Proxy;
import java.util.HashMap;

import com.dianping.nvnetwork.digest.CacheMode;
import com.dianping.nvnetwork.util.FormBody;

public class Request {
    private String url;
    private String body;
    private String method;
    private HashMap<String,String> headers;
    private int timeout;
    private InputStream bodyStream;
    private CacheMode cacheMode;
    @Deprecated
    private boolean useLegacy;
    private boolean useStream;
    private boolean enableTunnel;
    private Proxy proxy;
    private int maxRetry = 100;
	private String traceId;
    
    private String requestId;

    public Request(Builder builder) {
        requestId = builder.requestId;
        // Ids come from a shared counter, so each request built without an id takes the next
        // value.
        if ( requestId == null ) requestId = RequestIdGenerator.nextId();
        url = builder.url;
        body = builder.body;
        method = builder.method;
        // The builder's map is stored, not copied. putHeader on this request therefore also
        // changes the builder's map and every other request built from that builder. With no
        // headers added, the map stays null until putHeader creates one.
        headers = builder.headers;
        timeout = builder.timeout;
        bodyStream = builder.bodyStream;
        cacheMode = builder.cacheMode;
        useLegacy = builder.useLegacy;
        useStream = builder.useStream;
        proxy = builder.proxy;
        maxRetry = builder.maxRetry;
        enableTunnel = builder.enableTunnel;
		traceId = builder.traceId;
    }
    
    public String getRequestId() {
    	if ( requestId == null ) {
    		requestId = RequestIdGenerator.nextId();
    	}
    	return requestId;
    }

    public String url() {
        return url;
    }

    public String getBody() {
        return body;
    }

    public String method() {
        return method;
    }

    public HashMap<String, String> getHeaders() {
        return headers;
    }

    public int getTimeout() {
        return timeout;
    }

    public InputStream getBodyStream() {
        return bodyStream;
    }

    public boolean isUseStream() {
        return useStream;
    }

    public boolean isEnableTunnel() {
        return enableTunnel;
    }

    public Proxy getProxy() {
        return proxy;
    }

    public void putHeader(String key, String value) {
        if (headers == null) {
            headers = new HashMap<String, String>();
        }

        // A repeated key replaces the earlier value, as HashMap.put does.
        headers.put(key, value);
    }

    public static final class Builder {
        String url;
        String method;
        String body;
        HashMap<String,String> headers;
        int timeout;
        InputStream bodyStream;
        CacheMode cacheMode = CacheMode.DISABLED;
        @Deprecated
        boolean useLegacy;
        boolean useStream;
        Proxy proxy;
        int maxRetry = 100;
        boolean enableTunnel = true;
        String requestId;
		String traceId;

        public Builder() {
            // Other defaults come from the field initializers: cache mode DISABLED, tunnel
            // enabled, maxRetry 100 and timeout 0.
            this.method = "GET";
        }

		public Builder setUrl(String url) {
            this.url = url;
            return this;
        }
		
		public Builder setMethod(String method) {
            this.method = method;
            return this;
        }
		
		public Builder addHeader(String key, String value) {
			if (headers == null) {
				headers = new HashMap<String, String>();
			}
			
			headers.put(key, value);
            return this;
        }
		
		public Builder setBody(HashMap<String,String> bodyItems) {
            // Form items become the body stream through FormBody, and the string body is left
            // untouched.
            FormBody formBody = new FormBody(bodyItems);
            this.bodyStream = formBody;
			return this;
        }
		
		public Builder setUseStream(boolean useStream) {
            this.useStream = useStream;
            return this;
		}

        public Builder setEnableTunnel(boolean enableTunnel) {
            this.enableTunnel = enableTunnel;
            return this;
        }

        public Request build() {
            // Each call makes a new Request that shares this builder's header map and body stream.
            return new Request(this);
        }
    }
}
