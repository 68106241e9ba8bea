/*
 * A process-wide counter whose incrementAndGet gives each call a distinct value even across
 * threads, starting at 1 and starting over with each new process.
 */
package com.mivorio.dev872461.app1010509;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ from each other, so that PendingIntents differing only in extras
 * aren't taken for one another.
 */
public final class IdGenerator
{
	private static final AtomicInteger lastId = new AtomicInteger();

	public static int next()
	{
		return lastId.incrementAndGet();
	}
}
