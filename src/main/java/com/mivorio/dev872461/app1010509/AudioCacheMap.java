/*
 * Keeps per-track cache records in an access-ordered LinkedHashMap and evicts the least recently
 * used record, with its downloaded file, once the cap is passed. Setters create records on demand
 * through item(); getters fall back to CacheItem.empty() without adding one. load and save move
 * the whole map through JSON on the caller's thread and hold the lock only while converting. merge
 * copies another map's records in through the same JSON form.
 */
package com.mivorio.dev872461.app1010509;

import android.content.Context;

import com.mivorio.dev872461.app1010509.AudioCacheControl.AudioCacheListener;
import com.mivorio.dev872461.app1010509.CacheItem.CacheState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached tracks by key (the track's URI). Downloaded files live in one folder of the app's
 * files, under the item's fileName. It holds at most size items: adding one more drops the one
 * used longest ago and deletes its file, which mapListener hears of. Every status set is told to
 * changeListener. Methods are synchronized: a saver thread may read the map while the main thread
 * changes it.
 *
 * Saved form (an app-private file, by bare name): one JSON object, key to
 * {"file": name, "downloaded": boolean, "state": CacheState name, "progress": percent}.
 */
public class AudioCacheMap {

	public interface CacheListener {
		void onFileDeleted(String key, String path, boolean success);
	}

	/**
	 * A shared map with the default capacity and no eviction listener.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * mapListener is read at eviction time, so a listener set after construction hears of later
	 * evictions.
	 */
	CacheListener mapListener;
	AudioCacheListener changeListener;

	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap() {
		// Default: up to 1024 records and no eviction listener.
		this(1024, null);
	}

	public AudioCacheMap(final int size, CacheListener listener) {
		mapListener = listener;
		// Initial capacity 16, load factor 0.75, accessOrder true: each get or put moves the key
		// to the end, so the first entry is always the least recently used.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// removeEldestEntry runs after every put. With size 2, adding a third key makes
				// size() 3, so the eldest is dropped.
				if (size() <= size) {
					return false;
				}
				// Only a downloaded record has a file to delete; any other record is dropped
				// without a callback.
				if (eldest.getValue().downloaded) {
					String path = getCachePath() + "/" + eldest.getValue().fileName;
					// The record is removed even when the delete fails; the listener then gets
					// success false.
					boolean success = new File(path).delete();
					if (mapListener != null) {
						mapListener.onFileDeleted(eldest.getKey(), path, success);
					}
				}
				return true;
			}
		};
	}

	private CacheItem item(String key) {
		// In access order, get counts as a use and moves an existing record to the end.
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			// Adding a new record can evict the eldest one before this record is returned.
			items.put(key, item);
		}
		return item;
	}

	public synchronized void merge(AudioCacheMap other) {
		try {
			JSONObject entries;
			// other is locked only while it is turned into JSON, so it can't change partway
			// through the copy.
			synchronized (other) {
				entries = other.toJson(null);
			}
			// Records from other replace records here with the same key; keys found only here
			// stay.
			fromJson(entries, null);
		} catch (JSONException e) {
			// Callers get no checked exception: a JSON failure surfaces as IllegalStateException.
			throw new IllegalStateException(e);
		}
	}

	public synchronized boolean hasItem(String key) {
		// containsKey doesn't count as a use, so the access order stays as it was.
		return items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// An unknown key gets CacheItem.empty() and no record is added, so reads never grow the
		// map or evict from it.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized void setStatus(String key, CacheState status) {
		// Creating the record can evict another one. The listener is called while this map's lock
		// is held.
		item(key).state = status;
		if (changeListener != null) {
			changeListener.onStatusChanged(key, status);
		}
	}

	public synchronized CacheState getStatus(String key) {
		return getItem(key).state;
	}

	public synchronized void setCached(String key, boolean cached) {
		item(key).downloaded = cached;
	}

	public synchronized boolean isCached(String key) {
		return getItem(key).downloaded;
	}

	public synchronized void setProgress(String key, int percent) {
		item(key).progress = percent;
	}

	public synchronized void setProgressAndStatus(String key, int percent, CacheState status) {
		// Progress is set before the status, so a listener told of the status already reads the
		// new progress.
		setProgress(key, percent);
		setStatus(key, status);
	}

	public synchronized void setFileName(String key, String fileName) {
		item(key).fileName = fileName;
	}

	public synchronized String getItemFileName(String key) {
		return getItem(key).fileName;
	}

	/**
	 * The cache folder plus the item's file name; "" when the item has no file name.
	 */
	public synchronized String getItemPath(String key) {
		String fileName = getItemFileName(key);
		// For example, fileName "1a_b.mp3" gives the files dir plus "/audio/1a_b.mp3".
		return fileName.length() > 0 ? getCachePath() + "/" + fileName : "";
	}

	/**
	 * The folder of the downloaded files, without a trailing slash.
	 */
	public String getCachePath() {
		// Takes no lock, as it reads only the app context and never the map.
		return new File(MivorioApplication.getAppContext().getFilesDir(), "audio").getAbsolutePath();
	}

	/**
	 * A name that stays apart for each key: the key's hash, then the last segment of its path.
	 */
	public String createFileName(String key) {
		String name = key.replaceAll("[?#].*", "");
		// Any character other than a letter, digit, dot, underscore or hyphen becomes '_', so "my
		// song.mp3" gives "my_song.mp3". A key that ends in '/' leaves an empty segment, and the
		// name is then just the hash and "_".
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return Integer.toHexString(key.hashCode()) + "_" + name;
	}

	/**
	 * Adds the items saved in the app-private file; a missing file throws FileNotFoundException.
	 * A cancelled task stops the load early.
	 */
	public void load(Context context, String fileName, CacheTask task) throws IOException {
		// The whole file is buffered before parsing, outside the map's lock.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = context.openFileInput(fileName)) {
			byte[] buffer = new byte[8192];
			// The loop ends at end of stream or as soon as the task is cancelled.
			for (int n; (n = in.read(buffer)) > 0 && !task.isCancelled(); ) {
				bytes.write(buffer, 0, n);
			}
		}
		// A cancelled task leaves the map untouched, even when the file was read in full.
		if (!task.isCancelled()) {
			try {
				JSONObject entries = new JSONObject(bytes.toString("UTF-8"));
				synchronized (this) {
					fromJson(entries, task);
				}
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException("Unreadable cache file " + fileName, e);
			}
		}
	}

	/**
	 * Writes the map to the app-private file; a task cancelled before the write leaves the file
	 * as it was.
	 */
	public void save(Context context, String fileName, CacheTask task) throws IOException {
		String text;
		try {
			synchronized (this) {
				// The lock is held only while serializing; the disk write happens outside it, so
				// setters aren't held up by I/O.
				text = toJson(task).toString();
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		// Checking again here discards JSON that was cut short by a cancellation during toJson.
		if (!task.isCancelled()) {
			// MODE_PRIVATE overwrites the whole file.
			try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
				out.write(text.getBytes("UTF-8"));
			}
		}
	}

	private JSONObject toJson(CacheTask task) throws JSONException {
		JSONObject entries = new JSONObject();
		// Iterating entrySet doesn't count as access, so saving leaves the eviction order as it
		// was.
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			// A cancelled save stops here with a partial object, which save then discards.
			if (task != null && task.isCancelled()) {
				break;
			}
			CacheItem item = entry.getValue();
			entries.put(entry.getKey(), new JSONObject().put("file", item.fileName).put("downloaded", item.downloaded)
					.put("state", item.state.name()).put("progress", item.progress));
		}
		return entries;
	}

	private void fromJson(JSONObject entries, CacheTask task) throws JSONException {
		// A null task, as merge passes, always runs to the last key.
		for (Iterator<String> keys = entries.keys(); keys.hasNext() && (task == null || !task.isCancelled()); ) {
			String key = keys.next();
			JSONObject entry = entries.getJSONObject(key);
			CacheItem item = new CacheItem();
			// Missing fields fall back to defaults: file "", downloaded false, state NONE,
			// progress 0.
			item.fileName = entry.optString("file", "");
			item.downloaded = entry.optBoolean("downloaded");
			item.state = CacheState.valueOf(entry.optString("state", CacheState.NONE.name()));
			item.progress = entry.optInt("progress");
			// put replaces any record under the key and may evict the eldest record, deleting its
			// file.
			items.put(key, item);
		}
	}
}
