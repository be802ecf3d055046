package com.dianping.nvnetwork.tunnel;

import org.json.JSONArray;

/**
 * The white and black lists a tunnel server sends when the tunnel registers.
 */
public class TunnelFilter {

	public final JSONArray whiteList;

	public final JSONArray blackList;

	/**
	 * Stored as given; the arrays are neither copied nor checked.
	 */
	public TunnelFilter(JSONArray whiteList, JSONArray blackList) {
		this.whiteList = whiteList;
		this.blackList = blackList;
	}
}
