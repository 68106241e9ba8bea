/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread. It reports each outcome with a local broadcast and mirrors a status value into private
 * shared preferences, so other components can poll it through readStatus and its helpers. A load
 * reads a named file through a PlaylistFile and, unless stale, makes the result the static current
 * playlist. An expand rebuilds that current playlist from four resource string arrays with a
 * PlaylistBuilder and may then save it, so it needs a loaded or set playlist first. Cancel
 * requests are caught in onStartCommand on the main thread and reach the active loader and builder
 * directly.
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

public class Audio570558_PlaylistManager extends IntentService {
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Every action and broadcast name is this prefix plus a suffix, so receivers must match the
     * full concatenated string.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev872461.app1010509.Audio570558.PlaylistManager.";
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR = getActionPrefix() + "broadcast.ERROR";
    private static final String LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    /**
     * These extra keys are shared by request intents and result broadcasts; FILENAME and
     * PLAYLIST_ID travel in both directions.
     */
    private static final String PLAYLIST_ID_EXTRA_NAME = "com.mivorio.dev872461.app1010509.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILENAME_EXTRA_NAME = "com.mivorio.dev872461.app1010509.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MILLISECS_EXTRA_NAME = "com.mivorio.dev872461.app1010509.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String STATUS_EXTRA_NAME = "com.mivorio.dev872461.app1010509.PlaylistManager.extra.STATUS";
    private static final String FILES_RES_ID_EXTRA_NAME = "com.mivorio.dev872461.app1010509.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA_NAME = "com.mivorio.dev872461.app1010509.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA_NAME = "com.mivorio.dev872461.app1010509.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA_NAME = "com.mivorio.dev872461.app1010509.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA_NAME = "com.mivorio.dev872461.app1010509.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Holds only STATUS_KEY; the static readers open the same file from any context, so the status
     * outlives this service instance.
     */
    private static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev872461.app1010509.Audio570558.PlaylistManager";

    private static final String STATUS_KEY = "STATUS";

    // Set by a cancel request; checked while loading and expanding.
    private volatile boolean cancelled;

    /**
     * Created in onCreate and used by every broadcast, so nothing may broadcast before onCreate
     * has run.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static so it survives the service stopping between requests; a load or an expand replaces
     * it, and expand and save read it.
     */
    private static Playlist currentPlaylist;

    public Audio570558_PlaylistManager() {
        super("Audio570558_PlaylistManager");
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by every load and save, so a cancel or onDestroy acts on whichever file operation
     * started last.
     */
    private volatile Playlist.PlaylistFile fileLoader;
    private volatile Playlist.PlaylistBuilder expander;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is marked cancelled on teardown, but while the status is SAVING the file
        // object is left alone so its write is not flagged cancelled.
        if (status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isLoading() || fileLoader.isSaving())) {
            fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        // A builder that reports done is cancelled as well as one still running.
        if (expander != null && (expander.isRunning() || expander.isDone())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs before the intent is queued, so a cancel takes effect while an earlier request
        // is still busy on the worker thread; the intent is still passed to super and later
        // reaches onHandleIntent, which ignores it. The flag is not cleared anywhere here.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Written before the extras are read so that isLoading pollers see LOADING at
                // once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA_NAME);
                // A playlist less than this many milliseconds old does not need
                // to be updated.
                long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA_NAME, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and reports ERROR_LOADING with an error
                // broadcast.
                if (filename != null && !"".equals(filename)) {
                    // maxAgeMillis is one day when the extra is missing;
                    // createLoadIntent always sends 0, which skips the age check.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over a successful load: the playlist is dropped when the
                    // flag, the loader or a builder left in the field by an earlier expand reports
                    // cancelled.
                    if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers calling getCurrentPlaylist
                            // already see the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(FILENAME_EXTRA_NAME, filename);
                            loadedIntent.putExtra(PLAYLIST_ID_EXTRA_NAME, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING when the loader reported an error
                        // without throwing.
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(STATUS_EXTRA_NAME, status.name());
                        notLoadedIntent.putExtra(FILENAME_EXTRA_NAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so a concurrent setCurrentPlaylist cannot swap the
                // playlist mid-expansion.
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    String playlistID = playlistToExpand != null ? playlistToExpand.id : null;
                    // A missing extra yields 0, which is not a valid resource ID, so
                    // getStringArray would throw Resources.NotFoundException; callers must supply
                    // all four IDs.
                    final int filesResID = intent.getIntExtra(FILES_RES_ID_EXTRA_NAME, 0);
                    final int titlesResID = intent.getIntExtra(TITLES_RES_ID_EXTRA_NAME, 0);
                    final int descriptionsResID = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA_NAME, 0);
                    final int trackTypesResID = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA_NAME, 0);
                    Playlist newPlaylist = null;
                    final String filename = intent.getStringExtra(FILENAME_EXTRA_NAME);
                    // An empty filename or an absent flag disables the save; a null filename
                    // passes this test, but savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfter = !"".equals(filename)
                            && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA_NAME, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder starts from the old id and title, and the metadata
                            // copied below keeps description, link, author, artwork and activity
                            // class, while the tracks come only from the arrays.
                            expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResID);
                                final String[] titles = resources.getStringArray(titlesResID);
                                final String[] descriptions = resources.getStringArray(descriptionsResID);
                                final String[] trackTypes = resources.getStringArray(trackTypesResID);
                                expander.description = playlistToExpand.description;
                                expander.link = playlistToExpand.link;
                                expander.author = playlistToExpand.author;
                                expander.artwork = playlistToExpand.artwork;
                                expander.activityClassName = playlistToExpand.activityClassName;
                                newPlaylist = expander.setArrays(
                                        files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrived during build() is seen here through the builder, not
                    // through the flag.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.replacePlaylist(playlistToExpand);
                        if (newPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting so receivers of EXPANDED read the new
                            // playlist.
                            currentPlaylist = newPlaylist;
                            expandedIntent.putExtra(PLAYLIST_ID_EXTRA_NAME, newPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs on the same worker thread after the EXPANDED broadcast, so
                        // SAVED or ERROR always follows it, and the status moves on from EXPANDED
                        // to SAVING.
                        if (saveAfter) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Uses whatever playlist is current when this request is handled; a null playlist
                // or a missing filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA_NAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the loader finished without cancellation or error and the file
     * is fresh; in every other case it returns null and leaves the reason in the status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist newPlaylist = null;

        fileLoader = new Playlist.PlaylistFile();
        if (fileLoader != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // request.
                final long now = System.currentTimeMillis();
                fileLoader.load(this, filename);
                if (!fileLoader.isCancelled() && !fileLoader.hasError()) {
                    final long age = now - fileLoader.fetchedAt;
                    // Example: maxAgeMillis of one day (86,400,000) with fetchedAt 30 hours back
                    // gives age 108,000,000, so the status is STALE and null is returned. A
                    // fetchedAt in the future (negative age) is also stale, and 0 skips the check.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        newPlaylist = fileLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller broadcasts LOADED.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                }
            } catch (final FileNotFoundException e) {
                // FileNotFoundException is an IOException subclass, so it must be caught first to
                // get NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }

    /**
     * On success it sends SAVED and returns early; an invalid argument or an IOException falls
     * through to ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(final Playlist playlistToSave, final String filename) {
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in fileLoader so that a cancel or onDestroy sees this save.
            fileLoader = new Playlist.PlaylistFile(playlistToSave);
            if (fileLoader == null) {
                return;
            }
            try {
                fileLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field feeds the status extra in broadcasts; the preference feeds the static readers in
     * other components.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS_KEY, status);
    }

    private void writeStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences sharedPreferences =
                getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a readStatus right after
                // setStatus sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing was stored. valueOf throws IllegalArgumentException if the
     * stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)) {
            status =
                    PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * isLoading and isSaving both count EXPANDING as busy as well as their own state.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit intent to this service for startService; the filename is sent as given,
     * and a null or empty one ends in ERROR_LOADING.
     */
    static Intent createLoadIntent(final Context callingContext, final String newFilename) {
        final Intent loadIntent = new Intent(ACTION_LOAD, null,
                callingContext, Audio570558_PlaylistManager.class);
        loadIntent.putExtra(FILENAME_EXTRA_NAME, newFilename);
        // A max age of 0 disables the staleness check.
        loadIntent.putExtra(MAX_AGE_MILLISECS_EXTRA_NAME, 0L);
        return loadIntent;
    }

    private void broadcastSaved(final String filename) {
        final Intent savedIntent = new Intent();
        savedIntent.setAction(SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(FILENAME_EXTRA_NAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * The status extra comes from the current field, so setStatus must run before this; every
     * caller in this class does so.
     */
    private void broadcastError(final String filename, final String playlistID) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(STATUS_EXTRA_NAME, status.name());
        if (filename != null) {
            errorIntent.putExtra(FILENAME_EXTRA_NAME, filename);
        }
        if (playlistID != null) {
            errorIntent.putExtra(PLAYLIST_ID_EXTRA_NAME, playlistID);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

}
