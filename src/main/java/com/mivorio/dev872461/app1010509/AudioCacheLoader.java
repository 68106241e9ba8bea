/*
 * Runs one request at a time on the IntentService worker thread. The file named by the FILENAME
 * extra is parsed into a fresh map, the map is handed to AudioCacheService.registerCache, and the
 * outcome goes out as a local broadcast.
 */
package com.mivorio.dev872461.app1010509;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file (app-private, by name) into a new AudioCacheMap for AudioCacheService,
 * registers the map under the file's name and then broadcasts LOADED, or FILE_NOT_FOUND or ERROR.
 * Each broadcast carries the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

	private static final String PREFIX = "com.mivorio.dev872461.app1010509.";

	static final String BROADCAST_LOADED			= PREFIX + "AudioCacheLoader.broadcast.LOADED";
	static final String BROADCAST_FILE_NOT_FOUND	= PREFIX + "AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	static final String BROADCAST_ERROR				= PREFIX + "AudioCacheLoader.broadcast.ERROR";

	private static final String EXTRA_FILENAME		= PREFIX + "extra.FILENAME";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String file = intent.getStringExtra(EXTRA_FILENAME);
		// The result starts as LOADED, and only the catch blocks change it.
		String result = BROADCAST_LOADED;
		try {
			AudioCacheMap map = new AudioCacheMap();
			map.load(this, file, new CancellableCacheTask());
			// Registration comes only after load returns, so a map that failed to read is never
			// registered.
			AudioCacheService.registerCache(file, map);
		} catch (FileNotFoundException e) {
			result = BROADCAST_FILE_NOT_FOUND;
		} catch (IOException e) {
			result = BROADCAST_ERROR;
		}
		// putExtras copies every extra of the request, so receivers can match the reply to its
		// FILENAME and to any other flag the caller set.
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent(result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
