/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the action. A
 * load reads a file through Playlist.PlaylistFile and checks its age. An expand rebuilds the
 * current playlist from four string-array resources with Playlist.PlaylistBuilder. A save writes a
 * playlist back to a file. The static currentPlaylist is the shared result that later expand and
 * save requests read. Each step stores a PlaylistStatus both in a field and in private
 * SharedPreferences, where getStatus reads it. Cancel requests arrive on the main thread and set
 * flags that the worker checks after its long steps.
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

public class Audio570556_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives a service instance within the process. It is set after a successful
     * load or expand, and is read as the source for expand and save requests.
     */
    private static Playlist                  currentPlaylist = null;

    /**
     * Set in onCreate, so every broadcast sent from the worker depends on onCreate having run
     * first.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because the main thread writes its state to cancel work the worker thread is doing.
     * Each load and each save replaces it.
     */
    private volatile Playlist.PlaylistFile   loader;
    /**
     * Created per expand request and kept in a field so that a cancel on the main thread can reach
     * a running build.
     */
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Mirrors the last value written to preferences. broadcastError and the not-loaded broadcast
     * put its name in EXTRA_STATUS.
     */
    private volatile PlaylistStatus          status           = PlaylistStatus.UNKNOWN;

    /**
     * Set by a cancel request and never cleared in this class, so every later request handled by
     * the same instance sees it.
     */
    private volatile boolean                 cancelled        = false;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    public Audio570556_PlaylistManager() {
        super("Audio570556_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the file write is left to finish. Otherwise a loader still
        // reading or writing is marked cancelled.
        if (   status != PlaylistStatus.SAVING
            && loader != null
            && (loader.isLoading() || loader.isSaving()))
            loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        if (builder != null && (builder.isRunning() || builder.isDone()))
            builder.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while a
        // load or expand is still running. The cancel intent still goes to super and reaches
        // onHandleIntent, which ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                if (builder != null) builder.cancel();
                // Requests that the service stop, which leads to onDestroy repeating the
                // cancellation of the loader and builder.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /** Handles load, expand and save requests on the worker thread */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Status goes to LOADING here, and then to FRESH, STALE, NOT_FOUND or ERROR_LOADING
            // inside loadPlaylist. A loader that reports an error leaves it at LOADING.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the default is one day. createLoadIntent
                // sends 0, which turns the age check off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                // A null or empty filename ends the request with ERROR_LOADING and a
                // BROADCAST_ERROR. When the filename is null, that broadcast has no filename
                // extra.
                if (filename != null && !"".equals(filename))
                    playlist = loadPlaylist(filename, maxAge);
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked after loadPlaylist returns, so a cancel that arrives during the read
                // wins even if a playlist was produced. That playlist is then never made current.
                if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    // Notify anyone listening that the new playlist is ready
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist becomes current before the broadcast goes out, so a
                        // receiver that calls getCurrentPlaylist sees it.
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    // EXTRA_STATUS carries whatever status loadPlaylist left. For example, it is
                    // STALE when the file's fetchedAt is older than maxAge.
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Needs a current playlist from an earlier load. Without one, the request ends
                // with ERROR_EXPANDING and a BROADCAST_ERROR carrying neither a filename nor an
                // id.
                setStatus(PlaylistStatus.EXPANDING);
                // Retrieve info for the expanded version of the current playlist
                final Playlist current = getCurrentPlaylist();
                if (current != null) {
                    final String currentId = current.id;
                    Playlist expanded = null;
                    // Get resource IDs that will be used to build expanded playlist
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                    final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off even when the flag is true. A null
                    // filename with the flag set goes on to savePlaylist, which reports
                    // ERROR_SAVING.
                    final boolean saveExpanded = ("".equals(saveFilename))
                                                 ?  false
                                                 :  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (!cancelled) {
                        if (current != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The builder starts from the current id and title and copies the
                                // URL prefix and suffix, extra, count and activity class name.
                                // Only the track arrays come from resources.
                                builder = new Playlist.PlaylistBuilder(current.id, current.title);
                                if (builder != null) {
                                    String[] filesArray        = resources.getStringArray(filesId);
                                    String[] titlesArray       = resources.getStringArray(titlesId);
                                    String[] descriptionsArray = resources.getStringArray(descriptionsId);
                                    String[] typesArray        = resources.getStringArray(typesId);
                                    builder.urlPrefix = current.urlPrefix;
                                    builder.extra     = current.extra;
                                    builder.urlSuffix = current.urlSuffix;
                                    builder.count     = current.count;
                                    builder.activityClassName = current.activityClassName;
                                    expanded = builder.setArrays(filesArray, titlesArray, descriptionsArray, typesArray)
                                            .build();
                                }
                            }
                        }
                    } else {
                        // A cancel seen before building skips the resource reads. The error
                        // broadcast carries the id of the playlist that was being expanded.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentId);
                        return;
                    }
                    // Covers a cancel that reached the builder while build was running.
                    if (builder != null && builder.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentId);
                        return;
                    }
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.replacePlaylist(current);
                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one, so a later
                            // ACTION_SAVE writes the expanded version.
                            setCurrentPlaylist(expanded);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        // Saving runs after the expanded broadcast, so receivers get
                        // PLAYLIST_EXPANDED before the saved or error broadcast.
                        if (saveExpanded) {
                            savePlaylist(expanded, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentId);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whichever playlist is current. With none loaded, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /** Loads the playlist from the given file; a playlist older than maxAge is reported as stale */
    private Playlist loadPlaylist(String filename, final long maxAge) {
        // Returns null unless the file loads without cancel or error and is fresh enough. Example
        // with maxAge of one day (86,400,000 ms): a fetchedAt two hours before now gives an age of
        // 7,200,000, so the result is FRESH. A fetchedAt 25 hours back gives STALE and null. A
        // maxAge of 0 or less accepts any age.
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Read before the load, so age is measured from the start of the request, not from
                // the end of the read.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasError()) {
                    final long age = now - loader.fetchedAt;
                    // A negative age, meaning fetchedAt lies after now, counts as STALE unless the
                    // age check is off.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the fresh playlist here, before
                        // onHandleIntent checks for cancellation and makes it current.
                        AudioService.onPlaylistLoaded(playlist);
                    } else setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                // Kept apart from other I/O failures so that receivers can tell a missing file
                // from an unreadable one.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Shared by ACTION_SAVE and save-after-expand. Success ends with SAVED and
     * BROADCAST_PLAYLIST_SAVED. A null playlist, a null or empty filename, or an IOException all
     * end with ERROR_SAVING and BROADCAST_ERROR carrying the filename.
     */
    private  void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader lets onDestroy and a cancel reach this save, though onDestroy
            // leaves it running while the status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Writes both the field and the preferences on every change, so getStatus also sees
     * short-lived steps such as LOADING and EXPANDING.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        // The file name must match the one getStatus reads, or polls return UNKNOWN.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev872461.app1010509.Audio570556.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the stored status is in
                // place before the following broadcast is sent.
                editor.commit();
            }
        }
    }

    /** Getting the PlaylistManager's current status requires opening a shared preferences file. */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // Reads the stored status rather than the field, so it needs no reference to the running
        // service and still reports the last status after the service stops.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.mivorio.dev872461.app1010509.Audio570556.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            final String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        } else status = PlaylistStatus.UNKNOWN;
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Action and broadcast names are built from getPrefix, while the extra keys are literal
     * strings with their own prefix.
     */
    static public final String ACTION_LOAD = getPrefix() + "action.LOAD";

    static public final String EXTRA_FILENAME           = "com.mivorio.dev872461.app1010509.PlaylistManager.extra.FILENAME";
    static public final String EXTRA_MAX_AGE_MILLISECS  = "com.mivorio.dev872461.app1010509.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static Intent createLoadIntent(Context ctx, String playlistFilename) {
        Intent i = new Intent(ACTION_LOAD, null, ctx, Audio570556_PlaylistManager.class);
        i.putExtra(Audio570556_PlaylistManager.EXTRA_FILENAME, playlistFilename);
        // Passes 0 so that loads started through this helper accept a file of any age. A load
        // intent without this extra gets the one-day default instead.
        i.putExtra(Audio570556_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    static public String getPrefix() {
        return "com.mivorio.dev872461.app1010509.Audio570556.PlaylistManager.";
    }

    static public final String ACTION_CANCEL            = getPrefix() + "action.CANCEL";
    static public final String ACTION_EXPAND            = getPrefix() + "action.EXPAND";
    static public final String ACTION_SAVE              = getPrefix() + "action.SAVE";

    static public final String EXTRA_FILES_RES_ID        = "com.mivorio.dev872461.app1010509.PlaylistManager.extra.FILES_RES_ID";
    static public final String EXTRA_TITLES_RES_ID       = "com.mivorio.dev872461.app1010509.PlaylistManager.extra.TITLES_RES_ID";
    static public final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev872461.app1010509.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static public final String EXTRA_TRACK_TYPES_RES_ID  = "com.mivorio.dev872461.app1010509.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static public final String EXTRA_SAVE_AFTER_EXPANDING= "com.mivorio.dev872461.app1010509.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static public final String BROADCAST_PLAYLIST_LOADED     = getPrefix() + "broadcast.PLAYLIST_LOADED";
    static public final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static public final String BROADCAST_PLAYLIST_SAVED      = getPrefix() + "broadcast.PLAYLIST_SAVED";
    static public final String BROADCAST_PLAYLIST_EXPANDED   = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static public final String BROADCAST_ERROR               = getPrefix() + "broadcast.ERROR";

    static public final String EXTRA_STATUS              = "com.mivorio.dev872461.app1010509.PlaylistManager.extra.STATUS";
    static public final String EXTRA_PLAYLIST_ID         = "com.mivorio.dev872461.app1010509.PlaylistManager.extra.PLAYLIST_ID";

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Always includes the status name. The filename is attached for load and save failures and the
     * playlist id for expand failures, and either one is left out when null.
     */
    private void broadcastError(String filename, String expandingId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null )    broadcast.putExtra(EXTRA_FILENAME, filename);
        if (expandingId != null ) broadcast.putExtra(EXTRA_PLAYLIST_ID, expandingId);
        broadcaster.sendBroadcast(broadcast);
    }

}
