package com.dianping.nvnetwork.tunnel;

import org.json.JSONObject;

/**
 * A request sent over a tunnel; id links it to its TunnelResponse.
 */
public class TunnelRequest {

	public String id;

	public int priority;

	public String method;

	public String url;

	public JSONObject headers;

	/**
	 * Null when the request has neither a body stream nor a string body.
	 */
	public byte[] buffer;
	
	public boolean compressed;

}
