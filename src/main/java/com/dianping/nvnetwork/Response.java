/*
 * Holds the result of one network request: body, status code, headers, success flag, tag, cause
 * and retry count. Values are gathered on the nested Builder and copied field by field by the
 * constructor. source, retryable, url and errorType are public and can be changed after building.
 */
package com.dianping.nvnetwork;

import java.util.HashMap;

public class Response {
 private byte[] body;
 private int statusCode;
 /**
  * The failover code overwrites this with 2 or 3 before handing the response on.
  */
 public int source;
 private HashMap<String, String> headers;
 /**
  * The Builder does not set this, so it stays false unless assigned directly; a true value on a
  * failed tunnel response lets the failover end without starting http.
  */
 public boolean retryable;
 private boolean compressed;
 private long receiveTime;
 private byte[] requestBody;
 private boolean success;
 private Object tag;
 private Object cause;
 private int retryCount;
 public String url;
 public int errorType;

 public byte[] getBody()
 {

    return this.body;
 }

 public int getStatusCode()
 {

    return this.statusCode;
 }

 /**
  * Copies references, not contents, so the body, request body and headers are shared with the
  * builder.
  */
 public Response(Builder builder) {
   this.body = builder.body;
   this.statusCode = builder.statusCode;
   this.headers = builder.headers;
   this.compressed = builder.compressed;
   this.receiveTime = builder.receiveTime;
   this.requestBody = builder.requestBody;
   this.success = builder.success;
   this.tag = builder.tag;
   this.cause = builder.cause;
   this.retryCount = builder.retryCount;
   this.source = builder.source;
   this.errorType = builder.errorType;
   this.url = builder.url;
 }

 public boolean isSuccess()
 {

    return this.success;
 }

/**
 * Fields without a setter here keep their defaults (0, false, null) unless code in the same
 * package assigns them.
 */
public static final class Builder
{
	  byte[] body;
	  int statusCode;
	  HashMap<String, String> headers;
	  boolean compressed;
	  long receiveTime;
	  byte[] requestBody;
	  boolean success;
	  Object tag;
	  Object cause;
	  int retryCount;
	   int source;
	   int errorType;
	   String url;

	public Builder setBody(byte[] body)
	{
		this.body = body;
		return this;
	}

	public Builder setStatusCode(int responseCode) {
		this.statusCode = responseCode;
		return this;
	}

	public Builder setHeaders(HashMap<String, String> h)
	{
		this.headers = h;
		return this;
	}

	public Builder setSuccess(boolean success) {
		this.success = success;
		return this;
	}

	public Builder setTag(Object tag) {
		this.tag = tag;
		return this;
	}

	public Response build() {
		return new Response(this);
	}
}
}
