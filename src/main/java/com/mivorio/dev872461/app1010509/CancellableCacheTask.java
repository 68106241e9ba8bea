/*
 * A CacheTask whose cancel only sets a volatile flag; the work stops only where it polls
 * isCancelled().
 */
package com.mivorio.dev872461.app1010509;

public class CancellableCacheTask implements CacheTask {

	private volatile boolean cancelled;

	@Override
	public void cancel() {
		cancelled = true;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}
}
