/*
 * Declares the callback through which cache clients hear each status change, keyed as in
 * AudioCacheMap.
 */
package com.mivorio.dev872461.app1010509;

/**
 * The cache control that AudioCacheService offers its bound clients.
 */
public interface AudioCacheControl {

	interface AudioCacheListener {
		void onStatusChanged(String key, CacheItem.CacheState status);
	}
}
