/*
 * Request ids are decimal strings from a randomly seeded shared counter, masked to 28 bits so they
 * are never negative.
 */
package com.dianping.nvnetwork.tunnel;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public class IdGenerator {

	private static final AtomicInteger counter;

	static {
		counter = new AtomicInteger(new Random(System.nanoTime()).nextInt());
	}
	
	public static String nextId() {
		return Integer.toString(counter.getAndIncrement() & 0xfffffff);
	}

}
