/*
 * A mutable record of one cached track's state, file name, completeness and progress, plus one
 * shared instance for lookups that find nothing.
 */
package com.mivorio.dev872461.app1010509;

/**
 * One entry of an AudioCacheMap: the state of a track, the name of its file in the cache folder
 * and whether that file holds the whole track.
 */
public class CacheItem {

	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/**
	 * Its fields are public and writable, so a write to this shared instance would show in every
	 * lookup that gets it.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	public CacheState state = CacheState.NONE;
	public String fileName = "";
	public boolean downloaded;
	public int progress;

	/**
	 * The shared item returned for a key that has none; it is never changed.
	 */
	public static CacheItem empty() {
		return EMPTY;
	}
}
