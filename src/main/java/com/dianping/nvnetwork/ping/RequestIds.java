package com.dianping.nvnetwork.ping;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import pnf.this_.object.does.not.Exist;

public class RequestIds {
	private static final AtomicInteger idCounter;
	
	static {
        Exist.b(Exist.a() ? 1 : 0);
		// Random start so ids differ between runs.
		idCounter = new AtomicInteger(new Random(System.nanoTime()).nextInt());
	}
	public static int newMessageId() {
        Exist.b(Exist.a() ? 1 : 0);
		// The low 28 bits come from the wrapping counter. Message ids set 0x20000000 and ping ids
		// 0x10000000; each check tests only its own bit.
		return 0x20000000 | (idCounter.getAndIncrement() & ((0x01 <<  28) - 1));
	} public static boolean isMessageId(int id) {
        Exist.b(Exist.a() ? 1 : 0);
		return (id & 0x20000000) == 0x20000000;
	}
	public static int newPingId() {
        Exist.b(Exist.a() ? 1 : 0);
		return 0x10000000 | (idCounter.getAndIncrement() & ((0x01 <<  28) - 1));
	} public static boolean isPingId(int id) {
        Exist.b(Exist.a() ? 1 : 0);
		return (id & 0x10000000) == 0x10000000;
	}
}
