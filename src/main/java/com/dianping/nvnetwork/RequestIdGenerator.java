package com.dianping.nvnetwork;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public class RequestIdGenerator {

	private static final AtomicInteger idCounter = new AtomicInteger(new Random(System.nanoTime()).nextInt());

	/**
	 * A counter of -1 yields "268435455", and ids repeat once the counter wraps.
	 */
	public static String nextId() {
		// keep only the low 28 bits so the id is never negative
		return Integer.toString(idCounter.getAndIncrement() & 0x0fffffff);
	}
	
}
