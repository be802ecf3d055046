/*
 * The answer to a TunnelRequest, matched by id; negative statusCode values mark failures.
 */
package com.dianping.nvnetwork.tunnel;

import org.json.JSONObject;

public class TunnelResponse {

	public String id;

	public int statusCode;

	public JSONObject headers;

	public byte[] body;

}
