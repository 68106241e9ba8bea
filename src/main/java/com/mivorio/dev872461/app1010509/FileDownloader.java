/*
 * An IntentService works through download intents one by one on its worker thread, while cancel
 * intents are caught in onStartCommand on the main thread and recorded in a concurrent map. The
 * worker checks that map before starting and after each read, consuming a cancel when it applies.
 * Every state change goes out through LocalBroadcastManager as a new intent carrying a copy of the
 * request's extras.
 */
package com.mivorio.dev872461.app1010509;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH, one request at a time, for AudioCacheService. Each request
 * gets DOWNLOADING, PROGRESS broadcasts and then exactly one of DOWNLOADED, CANCELLED or ERROR;
 * every broadcast carries the request's extras. The file is written beside the target and renamed
 * once complete, so the target never holds part of a track.
 */
public class FileDownloader extends IntentService {

	private static final String PREFIX = "com.mivorio.dev872461.app1010509.";

	static final String ACTION_CANCEL				= PREFIX + "FileDownloader.action.CANCEL";
	static final String BROADCAST_DOWNLOADING		= PREFIX + "FileDownloader.broadcast.DOWNLOADING";
	static final String BROADCAST_PROGRESS			= PREFIX + "FileDownloader.broadcast.PROGRESS";
	static final String BROADCAST_DOWNLOADED		= PREFIX + "FileDownloader.broadcast.DOWNLOADED";
	static final String BROADCAST_CANCELLED			= PREFIX + "FileDownloader.broadcast.CANCELLED";
	static final String BROADCAST_ERROR				= PREFIX + "FileDownloader.broadcast.ERROR";

	private static final String EXTRA_FROM_URI					= PREFIX + "extra.FROM_URI";
	private static final String EXTRA_TO_PATH					= PREFIX + "extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER				= PREFIX + "extra.ACCEPT_HEADER";
	private static final String EXTRA_OVERWRITE					= PREFIX + "extra.OVERWRITE";
	private static final String EXTRA_TIMESTAMP					= PREFIX + "extra.TIMESTAMP";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES	= PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_PROGRESS_BYTES			= PREFIX + "extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES				= PREFIX + "extra.TOTAL_BYTES";
	private static final String EXTRA_ERROR_MESSAGE				= PREFIX + "extra.ERROR_MESSAGE";

	/**
	 * URI to the time of its last cancel request: a download requested at or before that time is
	 * cancelled, queued or running.
	 */
	private final Map<String, Long> cancels = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * A cancel acts here at once, not behind the queued downloads; onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			// A cancel with no TIMESTAMP is stored as Long.MAX_VALUE and so covers every request
			// for that URI; a later cancel for the same URI replaces the earlier time.
			cancels.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, Long.MAX_VALUE));
		}
		// Cancel intents are still passed on and queued, and onHandleIntent returns at once for
		// them because they carry an action.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Download requests are the intents with no action, so a queued cancel does nothing here.
		if ((intent == null) || (intent.getAction() != null)) {
			return;
		}
		String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		// A request without TIMESTAMP counts as made at 0, so any recorded cancel for its URI
		// stops it.
		long requestedAt = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		File target = new File(intent.getStringExtra(EXTRA_TO_PATH));
		File part = new File(target.getPath() + ".part");

		// Checked before DOWNLOADING goes out, so a request cancelled while queued gets only
		// CANCELLED.
		if (isCancelled(fromUri, requestedAt)) {
			send(intent, BROADCAST_CANCELLED);
			return;
		}
		send(intent, BROADCAST_DOWNLOADING);
		// Without OVERWRITE, an existing target is reported DOWNLOADED without opening a
		// connection; DOWNLOADING has already been sent.
		if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && target.exists()) {
			send(intent, BROADCAST_DOWNLOADED);
			return;
		}

		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Any status other than 200 ends in ERROR with the code and reason as its message,
			// e.g. "404 Not Found".
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException(code + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			if ((type != null) && (refused != null)
					&& refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
				throw new IOException("Unacceptable content type " + type);
			}

			// getContentLength gives -1 when the server sends no length, and that -1 is what goes
			// out as TOTAL_BYTES.
			long total = connection.getContentLength();
			long done = 0;
			long lastProgress = 0;
			boolean cancelled = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[16384];
				for (int n; (n = in.read(buffer)) > 0; ) {
					// The check comes after a read but before its write, so the chunk just read is
					// dropped, and a matching cancel is consumed here.
					if (cancelled = isCancelled(fromUri, requestedAt)) {
						break;
					}
					out.write(buffer, 0, n);
					done += n;
					// lastProgress starts at 0, so the first chunk always sends PROGRESS and later
					// ones at most one per 500 ms.
					if (System.currentTimeMillis() - lastProgress >= 500) {
						lastProgress = System.currentTimeMillis();
						sendProgress(intent, done, total);
					}
				}
			}
			if (cancelled) {
				// The streams are already closed here; only the partial file goes, and any
				// existing target is left as it was.
				part.delete();
				send(intent, BROADCAST_CANCELLED);
				return;
			}
			// This last PROGRESS carries the full byte count even when the throttle skipped the
			// final chunks.
			sendProgress(intent, done, total);
			// The old target goes first so renameTo never meets an existing file; if the rename
			// then fails, the request ends in ERROR and the old file is already gone.
			target.delete();
			if (!part.renameTo(target)) {
				throw new IOException("Unable to write " + target);
			}
			send(intent, BROADCAST_DOWNLOADED);

		} catch (IOException e) {
			part.delete();
			// Some IOExceptions carry no message; toString then still gives at least the
			// exception's class name.
			String message = e.getMessage() != null ? e.getMessage() : e.toString();
			LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast(intent, BROADCAST_ERROR)
					.putExtra(EXTRA_ERROR_MESSAGE, message));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Consumes the cancel when it applies.
	 */
	private boolean isCancelled(String fromUri, long requestedAt) {
		Long cancelledAt = cancels.get(fromUri);
		// remove(key, value) drops the entry only if it still holds this time, so a newer cancel
		// that came in meanwhile stays; e.g. with a cancel at 100, a request made at 50 gets true
		// and the entry is removed, while one made at 150 gets false and the entry is kept.
		return (cancelledAt != null) && (cancelledAt >= requestedAt) && cancels.remove(fromUri, cancelledAt);
	}

	private static Intent broadcast(Intent request, String action) {
		// All request extras are copied, so a receiver can tell which download a broadcast is
		// about by its FROM_URI and TO_PATH.
		return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
	}

	private void send(Intent request, String action) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast(request, action));
	}

	private void sendProgress(Intent request, long done, long total) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast(request, BROADCAST_PROGRESS)
				.putExtra(EXTRA_PROGRESS_BYTES, done).putExtra(EXTRA_TOTAL_BYTES, total));
	}
}
