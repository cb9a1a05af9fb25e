package com.mivorio.dev413647.app993486;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes and notification ids, unique within the process.
 */
public final class IdGenerator {
	/**
	 * Ids start at 1000. The counter is atomic, so threads never get the same id.
	 */
	private static final AtomicInteger nextId = new AtomicInteger(1000);

	private IdGenerator() {
	}

	public static int next() {
		return nextId.getAndIncrement();
	}
}
