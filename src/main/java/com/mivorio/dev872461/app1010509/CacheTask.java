/*
 * A cancel flag shared between the thread doing the work and the one that stops it.
 */
package com.mivorio.dev872461.app1010509;

/**
 * A long load or save of an AudioCacheMap; another thread may cancel it while it runs.
 */
public interface CacheTask {

	void cancel();

	boolean isCancelled();
}
