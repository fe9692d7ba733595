/*
 * Names each thread it creates "VDO BackgroundTask #n", with n counting up from 1 for each factory
 * instance.
 */
package com.elmelia.client.android;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the threads of BackgroundTask's shared executor.
 */
final class BackgroundThreadFactory implements ThreadFactory {

	private final AtomicInteger count = new AtomicInteger();

	@Override
	public Thread newThread(Runnable runnable) {
		// incrementAndGet keeps the numbers distinct even when threads are created concurrently.
		return new Thread(runnable, "VDO BackgroundTask #" + count.incrementAndGet());
	}
}
