package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import java.util.concurrent.atomic.AtomicInteger;

/** Unique request codes, so that PendingIntents of different tracks stay apart. */
public class IdGenerator {

	private static final AtomicInteger lastId = new AtomicInteger();

	public static int nextId() {
		return lastId.incrementAndGet();
	}
}
