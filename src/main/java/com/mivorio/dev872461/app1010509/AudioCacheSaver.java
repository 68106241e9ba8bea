/*
 * Saves a registered map to disk on the IntentService worker thread. onStartCommand puts the
 * service in the foreground before the intent is queued, and onHandleIntent then looks the map up
 * with AudioCacheService.getCache and writes it. A name with no registered map reports ERROR
 * without touching the file.
 */
package com.mivorio.dev872461.app1010509;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that app-private file and
 * broadcasts SAVED or ERROR with the FILENAME. Started with startForegroundService, so every start
 * enters the foreground at once, on AudioCacheService's "audio_cache" channel; the notification
 * goes when the queue is done and the service stops.
 */
public class AudioCacheSaver extends IntentService {

	private static final String PREFIX = "com.mivorio.dev872461.app1010509.";

	static final String BROADCAST_SAVED			= PREFIX + "AudioCacheSaver.broadcast.SAVED";
	static final String BROADCAST_ERROR			= PREFIX + "AudioCacheSaver.broadcast.ERROR";

	private static final String EXTRA_FILENAME	= PREFIX + "extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This is called on every start, before super.onStartCommand queues the intent, so the
		// foreground state is in place ahead of the queued work.
		startForeground(R.id.audio_cache_saver_notification,
				new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
						.setContentTitle(getString(R.string.audio_notification_saving))
						.setSmallIcon(R.drawable.ic_save_white_24dp)
						.setShowWhen(false)
						.build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String file = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCache(file);
		// ERROR is the default, so only a save that finishes without an exception changes the
		// result.
		String result = BROADCAST_ERROR;
		if (map != null) {
			try {
				map.save(this, file, new CancellableCacheTask());
				result = BROADCAST_SAVED;
			} catch (IOException e) {
				// The failure is only logged; the broadcast carries no detail of it.
				e.printStackTrace();
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent(result).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, file));
	}
}
