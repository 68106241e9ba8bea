/*
 * Runs as a background service that loads a playlist file, rebuilds the current playlist from
 * string-array resources, and saves it, reporting each outcome as a local broadcast. Intents with
 * the LOAD, EXPAND or SAVE action (each prefixed by getActionPrefix) run one at a time on the
 * IntentService worker thread. A CANCEL intent is caught in onStartCommand on the main thread,
 * where it sets flags that the worker checks once its current step returns. The static
 * currentPlaylist is shared across instances and callers: a successful load or expansion replaces
 * it, and expand and save both read it, so it must be set first. Every status change is kept in a
 * field and committed to shared preferences so other components can poll it.
 */
package com.mivorio.dev872461.app1010509;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio570562_PlaylistManager extends IntentService
{
	/**
	 * Shared by every service instance and by callers through the static accessors; EXPAND and
	 * SAVE act on whatever it holds when they run.
	 */
	private static Playlist currentPlaylist = null;
	private static final String PREFS_NAME = "com.mivorio.dev872461.app1010509.Audio570562.PlaylistManager";

	/**
	 * Volatile because the worker thread assigns these fields while onStartCommand and onDestroy
	 * read and change them on the main thread.
	 */
	private volatile Playlist.PlaylistFile store;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	/**
	 * Read by broadcastError and by the not-loaded broadcast, so each path calls setStatus before
	 * it broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;

	public Audio570562_PlaylistManager()
	{
		super("Audio570562_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// All result broadcasts go through this process-local broadcaster.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	public static String getActionPrefix()
	{
		return "com.mivorio.dev872461.app1010509.Audio570562.PlaylistManager.";
	}

	@Override
	public void onDestroy()
	{
		// Unless a save is under way, a file operation that is still loading or saving is marked
		// cancelled so it can stop.
		if (this.status != PlaylistStatus.SAVING)
		{
			if (this.store != null)
			{
				if (this.store.isLoading() || this.store.isSaving())
				{
					this.store.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
			}
		}
		if (this.expander != null)
		{
			if (this.expander.isRunning() || this.expander.isDone())
			{
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// Handled here because onStartCommand runs as soon as the intent arrives, while
			// onHandleIntent would only see CANCEL after the current job ends.
			if ((Audio570562_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action))
			{
				this.cancelled = true;
				if (this.store != null)
				{
					this.store.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (this.expander != null)
				{
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent still reaches the superclass and is queued, but onHandleIntent does
		// nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			// ACTION_LOAD
			if ((Audio570562_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action))
			{
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.FILENAME");
				// If the extra is absent, the maximum age is one day; createLoadIntent passes 0,
				// which turns the age check off.
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename))
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked after the load returns, so a cancelled load reports CANCELLED_LOADING
				// even if a playlist was read.
				if (this.cancelled || this.store != null && this.store.isCancelled() || this.expander != null && this.expander.isCancelled())
				{
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast goes out so receivers that call
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						broadcast.putExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.FILENAME", filename);
						broadcast.putExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(broadcast);
					}
					return;
				}
				else
				{
					Intent broadcast = new Intent();
					broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left behind, such as STALE or NOT_FOUND, so
					// receivers can tell why nothing was loaded.
					broadcast.putExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(broadcast);
					return;
				}
			}

			// ACTION_EXPAND
			if ((Audio570562_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				Resources resources;
				String files[];
				String titles[];
				String descriptions[];
				String trackTypes[];
				Playlist newPlaylist = null;
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null)
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlistToExpand.id;
				// Each id defaults to 0, which is never a valid resource id, so callers must
				// supply all four arrays.
				int filesResId = intent.getIntExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

				String filename = intent.getStringExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.FILENAME");
				// Example: filename "a.pls" with SAVE_AFTER_EXPANDING true leads to a save; an
				// empty filename, or a flag that is false or absent, skips it.
				boolean saveAfter = !"".equals(filename);
				boolean saveAfterExpanding = saveAfter && intent.getBooleanExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				saveAfter = saveAfter && saveAfterExpanding;
				if (this.cancelled)
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				}
				else
				{
					if (playlistToExpand != null)
					{
						resources = getResources();
						if (resources != null)
						{
							// Kept in a field so a CANCEL arriving during the build can reach the
							// builder.
							this.expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
							if (this.expander != null)
							{
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								this.expander.description = playlistToExpand.description;
								this.expander.category = playlistToExpand.category;
								this.expander.author = playlistToExpand.author;
								this.expander.artwork = playlistToExpand.artwork;
								this.expander.activityClassName = playlistToExpand.activityClassName;
								// The new playlist keeps the old id, title and metadata, with
								// tracks taken from the four parallel arrays.
								newPlaylist = this.expander.setArrays(files, titles, descriptions, trackTypes).build();
							}

						}
					}
				}
				// A cancel during build wins over any playlist the builder returned.
				if (this.expander != null)
				{
					if (this.expander.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				}
				if (newPlaylist != null)
				{
					this.setStatus(PlaylistStatus.EXPANDED);
					AudioService.replacePlaylist(playlistToExpand);
					if (newPlaylist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before broadcasting so receivers reading getCurrentPlaylist get
						// the expanded playlist.
						currentPlaylist = newPlaylist;
						broadcast.putExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
						broadcaster.sendBroadcast(broadcast);
					}
					if (saveAfter)
						this.savePlaylist(newPlaylist, filename);

					return;
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

			}
			else
			{
				if ((Audio570562_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action))
				{
					this.setStatus(PlaylistStatus.SAVING);
					// Saves whatever currentPlaylist holds; savePlaylist reports ERROR_SAVING when
					// it or the filename is missing.
					savePlaylist(Audio570562_PlaylistManager.currentPlaylist, intent.getStringExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.FILENAME"));
				}
				else
					if ((Audio570562_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action))
					{
					// nothing to do here, cancelling is handled in onStartCommand
				}

			}
		}
	}

	//
	// loading / saving methods
	//

	/**
	 * loadPlaylist
	 *
	 * @param filename
	 *            name of the playlist file to load
	 * @param maxAgeMilliseconds
	 *            maximum age of the stored playlist; ignored unless positive
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		// Kept in a field so CANCEL or onDestroy can mark this load cancelled while it runs.
		store = new Playlist.PlaylistFile();
		Playlist playlist = null;
		if (store != null)
		{
			try
			{
				// Taken before the load so the time spent reading the file does not count toward
				// the playlist's age.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				if (store.isCancelled() || store.hasError())
				{
					// cancelled or failed
				}
				else
				{
					long age = now - store.fetchedAt;
					// Example: with a one-day limit (86,400,000 ms) and fetchedAt two days back,
					// age is 172,800,000, so the status is STALE and null is returned; a negative
					// age, meaning fetchedAt lies in the future, is also stale.
					if (maxAgeMilliseconds > 0 && (age < 0L || age > maxAgeMilliseconds))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = store.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about fresh playlists; stale, failed or
						// cancelled loads return null without notifying it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (final FileNotFoundException fne)
			{
				// Caught before IOException, its superclass, so a missing file is reported as
				// NOT_FOUND, not as a general load error.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{

		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

			return;
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Each save uses a new file object built from the playlist, replacing any store left
			// by an earlier load.
			store = new Playlist.PlaylistFile(playlist);

			if (store != null)
			{
				try
				{
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				}
				catch (final IOException ioe)
				{
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	//
	// status methods
	//

	private void setStatus(PlaylistStatus newStatus)
	{
		// Updates both the in-memory field and the persisted copy, so broadcasts and other
		// components see the same value.
		status = newStatus;
		putStatus("STATUS", newStatus);
	}

	private void putStatus(String key, PlaylistStatus newStatus)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so another component reading the status right after
				// setStatus returns gets the new value.
				editor.commit();
			}

		}

	}

	/**
	 * Returns UNKNOWN until a status has been stored; otherwise parses the stored enum name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			readStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return readStatus;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		boolean result = false;
		PlaylistStatus readStatus = Audio570562_PlaylistManager.readStatus(contextWrapper);
		if (readStatus == PlaylistStatus.EXPANDING)
		{
			result = true;
		}
		return result;
	}

	/**
	 * True while the last stored status is LOADING or EXPANDING; any other value, including
	 * UNKNOWN, gives false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		boolean result = false;
		PlaylistStatus readStatus = Audio570562_PlaylistManager.readStatus(contextWrapper);
		if (readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING)
		{
			result = true;
		}
		return result;
	}

	/**
	 * True while the last stored status is SAVING or EXPANDING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		boolean result = false;
		PlaylistStatus readStatus = Audio570562_PlaylistManager.readStatus(contextWrapper);
		if (readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING)
		{
			result = true;
		}
		return result;
	}

	/**
	 * Builds a LOAD intent with a maximum age of 0, so a playlist of any age is loaded.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(Audio570562_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Audio570562_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}


	// BROADCASTS
	//
	// these methods broadcast the results of the service
	//

	private void broadcastSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * Filename and playlist id are added only when not null, so receivers must test whether each
	 * extra is present.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			broadcast.putExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}

}
