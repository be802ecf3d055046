package com.dianping.nvnetwork.tunnel;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Where the tunnel manager connects.
 */
public class TunnelConfig {

	public static class ConnectPlan {

		/** Tried in parallel; the first to connect is kept. */
		public final List<SocketAddress> addresses;

		public ConnectPlan(List<SocketAddress> addresses) {
			// The list is copied, so later changes to the caller's list do not alter the plan.
			this.addresses = new ArrayList<SocketAddress>(addresses);
		}
	}
}
