/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * as a local broadcast. A load reads a playlist file and rejects it as stale when its fetch time
 * falls outside the allowed age. An expand rebuilds the current playlist from four string-array
 * resources, and can save the result afterwards. Every step records a PlaylistStatus both in a
 * field and in SharedPreferences, so other components can query it through readStatus and its
 * helpers. A cancel request is handled on the main thread in onStartCommand, which flags whichever
 * file or builder the worker is using at that moment.
 */
package com.mivorio.dev872461.app1010509;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1606995202_febce7413b_PlaylistManager extends IntentService {
    /**
     * One day in milliseconds (60*60*24*1000 = 86,400,000). This fits in an int, so the int
     * product does not overflow before it is widened to long.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MS = 60*60*24*1000;

    // Component
    private static final String COMPONENT_NAME = "com.mivorio.dev872461.app1010509.Audioplayer_1606995202_febce7413b.PlaylistManager";
    private static final String IN_ACTION_PREFIX = COMPONENT_NAME + ".action.";
    private static final String OUT_ACTION_PREFIX = COMPONENT_NAME + ".broadcast.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev872461.app1010509.PlaylistManager.extra.";

    // Broadcasts
    protected static final String BROADCAST_LOADED = OUT_ACTION_PREFIX + "PLAYLIST_LOADED";
    protected static final String BROADCAST_NOT_LOADED = OUT_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_SAVED = OUT_ACTION_PREFIX + "PLAYLIST_SAVED";
    protected static final String BROADCAST_EXPANDED = OUT_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    protected static final String BROADCAST_ERROR = OUT_ACTION_PREFIX + "ERROR";

    // Actions
    private static final String ACTION_LOAD = IN_ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = IN_ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = IN_ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = IN_ACTION_PREFIX + "CANCEL";

    // Extras
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Static, so it is shared by every instance in the process. broadcastLoaded and
     * broadcastExpanded set it, and the expand and save actions read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread replaces it while onStartCommand and onDestroy read it
     * and change its state on the main thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private LocalBroadcastManager broadcaster;

    /**
     * Both the incoming action names and the outgoing broadcast names start with this prefix.
     */
    public static String getActionPrefix() {
        return COMPONENT_NAME + ".";
    }

    /**
     * Its name is sent in the STATUS extra of the error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by a cancel request. It is checked after a load and before an expand
     * builds anything.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    
    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1606995202_febce7413b_PlaylistManager() {
        super(Audioplayer_1606995202_febce7413b_PlaylistManager.class.getSimpleName());
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here, before any intent is handled, because every broadcast method uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // On teardown this marks a load or save still in progress as cancelled. While the status
        // is SAVING, the file state is left alone.
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isLoading() || playlistFile.isSaving()) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        if (playlistBuilder != null) {
            // Cancels the builder whether it is still running or already done.
            if (playlistBuilder.isRunning() || playlistBuilder.isDone()) {
                playlistBuilder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancel is handled here because onStartCommand runs on the main thread at once,
            // rather than waiting behind the intent that the worker is processing.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // Flags the in-flight file so that the cancellation checks in onHandleIntent and
                // loadPlaylist see it.
                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;

                if (playlistBuilder != null){
                    playlistBuilder.cancel();
                }

                // force stop
                this.stopSelf();
            }
        }

        // The cancel intent is still queued by super. onHandleIntent then receives it and does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the limit is one day. createLoadIntent passes 0, which
                // turns the age check in loadPlaylist off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MS);

                // A missing or empty filename fails straight away with ERROR_LOADING, without
                // creating a PlaylistFile.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is tested before the null result because a cancelled load also
                    // returns null. Since && binds tighter than ||, each null check guards only
                    // its own isCancelled call.
                    if (cancelled || playlistFile != null && playlistFile.isCancelled()
                            || playlistBuilder != null && playlistBuilder.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null) {
                        // The status sent here is the one loadPlaylist left, such as STALE or
                        // NOT_FOUND, so receivers can tell why nothing was loaded.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    }
                    else {
                        // This also makes the loaded playlist the current one.
                        broadcastLoaded(playlist, filename);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist curPlaylist = getCurrentPlaylist();
                // An expand needs a current playlist, which a prior load or expand provides.
                if (curPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    Playlist playlist = null;
                    final String playlistId = curPlaylist.id;
                    // Each extra names a string-array resource. The four arrays go to setArrays in
                    // the order files, titles, descriptions, track types.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename passes this test, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived before building began stops the expand before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, curPlaylist.id);
                        return;
                    }
                    else if (curPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Kept in a field so onStartCommand and onDestroy can cancel it while
                            // setArrays or build is running.
                            playlistBuilder = new Playlist.PlaylistBuilder(curPlaylist.id, curPlaylist.title);
                            if (playlistBuilder != null) {
                                String[] audioFiles = res.getStringArray(filesResId);
                                String[] audioTitles = res.getStringArray(titlesResId);
                                String[] audioDescriptions = res.getStringArray(descriptionsResId);
                                String[] audioTrackTypes = res.getStringArray(trackTypesResId);

                                // Copies the remaining metadata from the current playlist, so the
                                // expanded playlist keeps its title, author, description, artwork
                                // and activity.
                                playlistBuilder.title = curPlaylist.title;
                                playlistBuilder.author = curPlaylist.author;
                                playlistBuilder.description = curPlaylist.description;
                                playlistBuilder.artwork = curPlaylist.artwork;
                                playlistBuilder.activityClassName = curPlaylist.activityClassName;

                                playlist = playlistBuilder.setArrays(audioFiles,
                                    audioTitles,
                                    audioDescriptions,
                                    audioTrackTypes)
                                    .build();
                            }
                        }
                    }

                    // A builder cancelled during setArrays or build takes priority over whatever
                    // build returned.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The steps run in this order: AudioService is given curPlaylist, then
                            // broadcastExpanded makes the built playlist current and announces it,
                            // then the optional save runs.
                            AudioService.replacePlaylist(curPlaylist);
                            broadcastExpanded(playlist);
                            if (saveAfterExpanding)
                                savePlaylist(playlist, filename);
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // If no current playlist exists, savePlaylist reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Processed in onStartCommand()
            }
        }
    }

    /**
     * Returns a playlist only when the file loaded without cancellation or error and is fresh
     * enough. In every other case it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistFile();

        try {
            if (playlistFile != null) {
                // The time is taken before the load, so the time spent reading the file does not
                // count towards the playlist's age.
                final long nowTimestampMillisecs = System.currentTimeMillis();

                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasError()) {
                    // Example: fetchedAt two hours ago gives 7,200,000 ms, which is within the
                    // default 86,400,000 ms, so the playlist is FRESH.
                    final long playlistAgeMillisecs = nowTimestampMillisecs - playlistFile.fetchedAt;

                    // Too old to use?
                    if (maxAgeMillisecs > 0 &&
                            (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // AudioService is notified here. The current playlist itself is set later,
                        // in broadcastLoaded.
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Success returns early from inside the try. A null playlist, an empty or null filename, and
     * an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null &&
                filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistFile(playlist);

            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Writes the field for this service's own broadcasts, and writes preferences so that
     * readStatus can report the status from other components.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        saveStatus("STATUS", value);
    }

    /**
     * commit writes synchronously. setStatus is called from the onHandleIntent paths, so the write
     * happens on the worker thread.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        final SharedPreferences preferences = getSharedPreferences(COMPONENT_NAME, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences = context.getSharedPreferences(COMPONENT_NAME, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS"))
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * An EXPANDING status counts as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * An EXPANDING status also counts as saving, since an expand may end with a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1606995202_febce7413b_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 accepts a stored playlist however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(i);
    }

    /**
     * Stores the playlist as current before sending, so receivers that call getCurrentPlaylist see
     * it.
     */
    private void broadcastLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);

            setCurrentPlaylist(playlist);

            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(i);
        }
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);

            setCurrentPlaylist(playlist);

            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(i);
        }
    }
    /**
     * Always carries the status name. The filename and playlist id are added only when they are
     * not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(i);
    }
}
