/*
 * Hands out request IDs from one shared, randomly seeded counter, marking message IDs with bit 29
 * and ping IDs with bit 28.
 */
package com.dianping.nvnetwork.ping;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public class RequestIds {
	private static final AtomicInteger idCounter;
	
	static {
		idCounter = new AtomicInteger(new Random(System.nanoTime()).nextInt());
	}
	public static int newMessageId() {
		// Keeps the counter's low 28 bits; e.g. 5 gives 0x20000005.
		return 0x20000000 | (idCounter.getAndIncrement() & ((0x01 <<  28) - 1));
	} public static boolean isMessageId(int id) {
		return (id & 0x20000000) == 0x20000000;
	}
	public static int newPingId() {
		return 0x10000000 | (idCounter.getAndIncrement() & ((0x01 <<  28) - 1));
	} public static boolean isPingId(int id) {
		return (id & 0x10000000) == 0x10000000;
	}
}
