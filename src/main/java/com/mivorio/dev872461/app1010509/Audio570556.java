/*
 * Shows one audio playlist as a scrolling list with a playback bar, and drives playback through a
 * bound AudioService while a separate playlist manager service loads, expands and saves the
 * playlist file. The playlist field is the shared model: the list adapter renders it, the service
 * may adopt it or hand back its own instance, and the manager's local broadcasts replace it.
 * onStart binds the service and registers three broadcast receivers; onStop undoes both and, when
 * the manager is idle, saves an expandable playlist, so each visible period starts with a fresh
 * binding. Context menu actions set system sounds after a write-settings and storage-permission
 * chain, share tracks, control cache downloads, and open a managed track-info dialog that fetches
 * metadata in a background task.
 */
package com.mivorio.dev872461.app1010509;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own listener three times over: View clicks for the playback bar buttons, and row
 * taps and per-row context menus from AudioListAdapter, which is constructed with this activity in
 * all three listener slots.
 */
public class Audio570556 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Both are created in onCreate; layoutManager is also the source and the target of the stored
     * scroll position in saveListState and restoreListScroll.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    /**
     * True when the track resource arrays describe an expandable playlist. It decides whether the
     * playlist comes from the manager service (load, expand and save in onCreate, onRestart and
     * onStop) or is built straight from resources, and it survives recreation through the saved
     * bundle.
     */
    private boolean playlistExpandable;
    /**
     * Set true when a configuration-change instance is retained, and back to false on every
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Request to start track 0 once both the service and the playlist are available;
     * onServiceConnected and refreshPlaylistView each consume it, whichever sees both first, and
     * autoPlayIndex takes priority over it.
     */
    private boolean autoPlayPending;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background cache reconciliation task, if one runs; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Tracks the cache service binding; its disconnect callback also clears cacheSession.
     */
    private boolean cacheBound;
    private ServiceConnection audioConnection, cacheConnection;
    /**
     * The model shown in the list. After onServiceConnected it may be the very instance the
     * service holds, so index and mode changes made here are then seen by the service too.
     */
    private Playlist playlist;
    /**
     * The refresh menu item, or null while the menu is not built yet or the playlist is not
     * expandable; showRefreshAction uses the null case to defer the spinner.
     */
    private MenuItem refreshItem;
    private int swatchColor;
    private AudioCacheControl cacheSession;
    /**
     * Set when the refresh spinner was requested before refreshItem existed; onCreateOptionsMenu
     * starts it later, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set only for expandable playlists and saved with
     * the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index carried across the
     * asynchronous write-settings screen and permission dialog; -1 in both means no request is
     * outstanding. Each path that ends a request resets both.
     */
    private int pendingPermissionCode = -1, pendingPermissionArg = -1;
    /**
     * Static, so one checker is shared by all instances of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean firstLaunch = true;
    @Override protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
    @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override protected String getActivityTypeForAnalytics() { return "Audio"; }
    @Override protected String getActivityTitleForAnalytics() { return getString(R.string.Audio570556_activity_title); }
    @Override protected void setContentView() { setContentView(R.layout.audio_main);   }
    @Override protected boolean isToolbarEnabled() { return true; }
    @Override protected boolean isDetailActivity() { return false; }
    @Override protected boolean getHandleCustomWindowColor() { return false; }
    /**
     * Local broadcasts stay inside this app's process; all three receivers registered in onStart
     * go through this manager and are unregistered through it in onStop.
     */
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio570556_activity_title);
        // Local copies filled from the saved state; apart from the showingTrackInfo field set
        // below, they only choose the maximum load age for an expandable playlist.
        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (null != stub) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            // onToolbarSwatchReady later finds the controls by R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // Hides the stub if inflation yields no view, so it takes no space in the layout.
            if (null == inflated) stub.setVisibility(View.GONE);
        }

        // playButton and pauseButton are cached in fields because updatePlayButtons swaps their
        // visibility on every state change; the other buttons only need their click listener and
        // are looked up once here.
        if (null == playButton) playButton = (ImageButton) findViewById(R.id.play);
        if (null != playButton) playButton.setOnClickListener(this);
        if (null == pauseButton) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (null != pauseButton) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (null != prevButton) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (null != nextButton) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != shuffleButton) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (null != repeatButton) repeatButton.setOnClickListener(this);
        ImageButton stopButton = (ImageButton) findViewById(R.id.stop);
        if (null != stopButton) stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row content changes never resize the RecyclerView itself, so it can skip its own
        // re-layout when the adapter reports changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the label id as not yet looked up; the share actions use it for their fallback
        // text.
        if (appLabelId == -1) appLabelId = AppUtils.getAppLabelId(this);

        // Keys mirror onSaveInstanceState. The status text is applied at once so the title bar
        // shows the last title before the service reconnects.
        if (null != savedInstanceState) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a metadata fetch was running. The managed progress dialog is
            // restored by the framework, and onPrepareDialog restarts the fetch from this item.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != pendingItem) gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (null != intent && null == savedInstanceState) {
            // -1 means no auto-play. A valid index is played once after the service connects or
            // the playlist arrives, then reset to -1. A recreated screen does not play it again.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // If the manager is not busy, an expandable playlist is loaded from the saved file with a
        // maximum age of one day. While track info is shown or being fetched, 0 is passed instead.
        // A fixed playlist is built straight from the resource arrays.
        autoPlayPending = false;
        // While the manager is loading or expanding, no second request is sent;
        // PlaylistManagerReceiver replaces the playlist when the manager broadcasts its result.
        if (!Audio570556_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio570556_track_types, R.array.Audio570556_track_files);
            if (playlistExpandable) {
                // Keeps the refresh item in the menu that onCreateOptionsMenu builds after this
                // method returns.
                needRefreshAction = true;
                startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // A fixed playlist uses the same id string that expandPlaylist gives the
                // expandable one. Track files, titles, descriptions and types come from four
                // parallel resource arrays.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio570556/playlist_0";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio570556_track_files,
                        R.array.Audio570556_track_titles, R.array.Audio570556_track_descriptions,
                        R.array.Audio570556_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // playlist is still null here, so getShuffleMode and getRepeatMode resolve to the
                // stored preference or its default.
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.activityClassName = getClass().getName();
                playlist = tracksBuilder.build();
                // Creates the adapter; with no service bound yet, the auto-play step inside is
                // skipped and left to onServiceConnected.
                refreshPlaylistView();
            }
        }
        else {
            // Only first creation computes the flags here; after recreation the values restored
            // above are kept.
            if (null == savedInstanceState) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio570556_track_types, R.array.Audio570556_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Restores the spinner for an expansion that is already running; it is deferred until
            // the menu exists.
            if (Audio570556_PlaylistManager.isExpanding(this)) showRefreshAction();
        }

        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        WindowManager mgr = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = mgr.getDefaultDisplay();
        if (null != display) {
            lastRotation = display.getRotation();
        }

        // The ad goes into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // -1 asks applyThemeColors to derive the colours from the toolbar theme, since no swatch
        // is known yet.
        applyThemeColors(-1);

        // The service's own instance is adopted when it already holds this playlist with tracks,
        // so its current index and state are kept. An empty or missing service playlist is
        // replaced with ours. A different non-empty playlist is left playing. autoPlayIndex wins
        // over autoPlayPending, and both are cleared once used.
        audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                // The binder carries a reference to the service object; the result can be null,
                // and each later use checks for that.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;
                // Runs before the playlist handoff so the seek bar and buttons match what the
                // service already plays.
                refreshPlaybackUi();
                if (null != audioService) {
                    // A paused service on this playlist makes the current time blink, the same cue
                    // the Paused broadcast gives.
                    if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (null != blinker) blinker.start();
                    }
                }
                if (null != playlist && null != audioService) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (null != servicePlaylist && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            // Zeroing startPosition and turning auto-play off keeps the adoption
                            // from starting playback by itself.
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            // The adapter is pointed at the service's instance so row state
                            // follows the service's current index.
                            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                            if (null != adapter) adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    else {
                        // An empty or missing service playlist is replaced with ours, again
                        // without auto-play.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    }

                    // Example: launched with AutoPlayTrack 3, index 3 plays here and both requests
                    // are cleared; with no extra, autoPlayIndex is -1 and only autoPlayPending can
                    // start track 0.
                    if (autoPlayIndex >= 0) {
                        playTrackAt(autoPlayIndex);
                        autoPlayIndex = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
                // Icons are redrawn after every connection so they match the stored shuffle and
                // repeat modes.
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its reference until onDestroy.
                serviceBound = false;
            }
        };

        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                // cacheService stays null until this connection delivers it. Every cache action in
                // onContextItemSelected then falls back to starting AudioCacheService with an
                // intent, except cancel (13), which needs the binding.
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheBound = true;
                cacheService.switchFile("audio_cache.dat");
                cacheService.mergeFile("Audio570556_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                // A lost cache connection also drops the session tied to it.
                cacheSession = null;
            }
        };
    }


    ///////////////////////////////////////////////////////////////////////////
    // theme stuff

    private void applyThemeColors(int newToolbarColor) {
        // -1 means no toolbar colour was supplied: the primary colour is then the text colour of
        // the toolbar theme, and keeps its previous value when the theme attribute does not
        // resolve. The secondary colour starts equal to the primary and is replaced by the theme's
        // secondary text colour derived from it.
        if (newToolbarColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (0 != themeId) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else primaryColor = newToolbarColor;
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (0 != themeId) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        // Main controls, title and times take the primary colour; the shuffle and repeat
        // indicators take the secondary colour until updateShuffleIcon and updateRepeatIcon
        // re-tint them for an active mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (null != imageView) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (null != imageView) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (null != textView) textView.setTextColor(primaryColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (null != textView) textView.setTextColor(primaryColor);
        imageView = (ImageView) findViewById(R.id.prev);
        if (null != imageView) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (null != imageView) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (null != imageView) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != imageView) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (null != textView) textView.setTextColor(primaryColor);
    }

    @Override protected void onToolbarSwatchReady(int newToolbarSwatch, int newToolbarColor) {
        // -1 means no swatch was found, so the bar keeps its background; the text colours are
        // applied in either case.
        if (-1 != newToolbarSwatch) {
            swatchColor = newToolbarSwatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (null != layout) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(newToolbarColor);
    }


    ///////////////////////////////////////////////////////////////////////////

    private static String getAnalyticsEventName() { return "Audio".toLowerCase() + '_' + "event"; }

    @Override public void onStart() {
        super.onStart();
        // The player type is read on every start, so a changed preference is seen when the screen
        // returns.
        playbackType = PodcastPreferences.getPlayerType(this);
        // bindPending blocks a second bindService while the first connection is still pending;
        // onServiceConnected then sets serviceBound. BIND_AUTO_CREATE creates the service if it is
        // not running.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev872461.app1010509.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev872461.app1010509.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created only when absent, which pairs every registration with exactly
        // one unregistration in onStop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev872461.app1010509.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev872461.app1010509.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev872461.app1010509.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev872461.app1010509.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev872461.app1010509.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev872461.app1010509.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev872461.app1010509.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver) broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev872461.app1010509.Audio570556.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev872461.app1010509.Audio570556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev872461.app1010509.Audio570556.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev872461.app1010509.Audio570556.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev872461.app1010509.Audio570556.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver) broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // Updates the bar from whatever service reference is still held; the binding may complete
        // later and refresh it again.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        // Only runs when returning from a stopped state. Status EXPANDED starts a new expansion,
        // SAVED a reload with a one-day maximum age; any other status leaves the playlist as it
        // is.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio570556_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override public void onPause() {
        super.onPause();
        // The scroll position is written on every pause so restoreListScroll can return the list
        // there after a reload or recreation.
        saveListState();
        retainingInstance = false;
    }

    @Override protected void onUserLeaveHint() {
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override public void onStop() {
        super.onStop();
        // The playlist is written only while the manager is idle, so a save never overlaps another
        // save or an expansion.
        if (playlistExpandable && !Audio570556_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling with interruption ends the per-track loop, which checks isCancelled before
        // each track.
        if (null != cacheTask) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // bindPending counts too: bindService was already called, so the connection is released
        // even if onServiceConnected never ran.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (null != audioServiceReceiver) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (null != ringtoneReceiver) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (null != playlistReceiver) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping the cached views makes the next setTrackTitle look the title view up again, and
        // the null titleView makes refreshPlaybackUi take the title from the service. A null
        // seekBar also ends the progressUpdater loop at its next run.
        titleView = null;
        seekBar = null;
        // Collapses the spinner and clears any deferred start, so the next menu build does not
        // show it again.
        hideRefreshAction();
    }

    @Override public void onDestroy() {
        // A running metadata task is cancelled so its result does not arrive for a destroyed
        // screen.
        if (null != pendingTask) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The item is written only while a fetch is outstanding; onCreate treats its presence as a
        // fetch to restart.
        if (null != pendingItem) bundle.putParcelable("GettingTrackInfo", pendingItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is absent and onCreate restores 0.
        if (showingTrackInfo && null != trackInfoView) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }


    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    private void expandPlaylist() {
        // Asks the manager service to build the full playlist from the four resource arrays. The
        // manager is first seeded, through its static setter, with a playlist that has no tracks
        // but carries this screen's id, modes and activity class, since the intent itself carries
        // only resource ids, the file name and the save flag.
        Intent intent = new Intent("com.mivorio.dev872461.app1010509.Audio570556.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio570556_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio570556/playlist_0";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio570556_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.FILES_RES_ID", R.array.Audio570556_track_files);
        intent.putExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio570556_track_titles);
        intent.putExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio570556_track_descriptions);
        intent.putExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio570556_track_types);
        intent.putExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.FILENAME", "Audio570556_playlist.json");
        intent.putExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until an EXPANDED broadcast, an ERROR with status ERROR_EXPANDING, or
        // onStop hides it.
        showRefreshAction();
    }

    private void refreshPlaylistView() {
        // Creates the adapter on first use and afterwards only swaps its playlist, then returns
        // the list to the stored scroll position and serves any pending auto-play request.
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio570556));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (null != adapter) adapter.setPlaylist(playlist);
        }
        restoreListScroll();
        // Without a service both requests stay set for onServiceConnected to serve.
        if (null != playlist && null != audioService) {
            // Auto-play only starts when the service is stopped, or paused on a different
            // playlist. Example: the service is playing another playlist, so nothing starts, yet
            // autoPlayIndex is still reset to -1 and the request is dropped.
            if (autoPlayIndex >= 0) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (autoPlayPending) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // Neither request is pending, so autoPlayPending is left as it is.
                return;
            }
            autoPlayPending = false;
        }
    }


    @Override
    public final void onTrackClick(int trackId) {
        // Negative ids are ignored; any other id goes to playTrackAt, which checks it against the
        // adapter.
        if (trackId < 0) return;
        playTrackAt(trackId);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    // Helper that actually makes the appropriate service calls to start playing this track
    private void playTrackAt(int trackId) {
        // The playlist's current index moves first, even if the adapter has no item there. When
        // the item exists, the whole playlist is handed to the service, so it plays from this
        // screen's list at the new index.
        if (null != playlist) playlist.setCurrentIndex(trackId);
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (null != adapter) item = adapter.getItem(trackId);

        if (null != item && null != audioService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            // The play action comes from the service so the intent targets the bound service's
            // class; TRACK_INDEX selects the track.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev872461.app1010509.extra.TRACK_INDEX", trackId);
            startService(intent);
            // Cleared so refreshPlaybackUi takes the new title from the service.
            titleView = null;
            // If the connection was lost, the same intent binds again, and onServiceConnected
            // refreshes the bar.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Repeat and shuffle modes live in this named private file, separate from the per-activity
        // file that getPreferences returns for the scroll position.
        return getSharedPreferences("com.mivorio.dev872461.app1010509.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setRepeatMode(final Playlist.RepeatMode newMode, String toastMessage) {
        // The new mode is pushed to the service, the playlist and the icon, then stored; commit
        // writes synchronously, so the mode is on disk before the method returns.
        if (null != audioService) audioService.setRepeatMode(newMode);
        if (null != playlist) playlist.repeatMode = newMode;
        updateRepeatIcon(newMode);
        final SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        // Menu selections pass null and get no toast; the bar button passes a message.
        if (null != toastMessage && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * Our playlist is shuffled once. The service's playlist is shuffled only if its order differs
     * from ours; when the service holds the same instance its order already matches, so it is not
     * shuffled a second time.
     */
    private void setShuffleMode(final Playlist.ShuffleMode newMode, String toastMessage) {
        Playlist servicePlaylist;
        if (null != playlist) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        servicePlaylist = null;
        if (null != audioService) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (null != servicePlaylist) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean equalsPlaylist = null != playlist && servicePlaylist.hasSameOrder(playlist);
                if (!equalsPlaylist) servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(newMode);
        final SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (null != toastMessage && toastMessage.length() > 0) showToast(toastMessage);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored preference wins. getSharedPreferences does not return null, so the playlist
        // and service fallbacks only matter if prefs were unavailable; in practice the result is
        // the stored mode or OFF.
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (null == mode) {
            if (null != playlist) {
                mode = playlist.repeatMode;
            }
            else if (null != audioService) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same resolution as getRepeatMode: the stored mode first, SEQUENTIAL when none is stored.
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (null == mode) {
            if (null != playlist) {
                mode = playlist.shuffleMode;
            }
            else if (null != audioService) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (null != prefs) {
            // The name OFF is the default when nothing was stored; valueOf throws
            // IllegalArgumentException for a stored name that is not a RepeatMode constant.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (null != prefs) {
            // Defaults to SEQUENTIAL; like the repeat mode, the stored value is the enum
            // constant's name.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    private void restoreListScroll() {
        // getPreferences uses a file named after this activity class; the default 0 puts a first
        // run at the top of the list.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (null != prefs) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        int listIndex;
        if (null != layoutManager) {
            // -1 comes back when no row is fully visible, for example an empty list or a row
            // taller than the list, and is stored as 0.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putInt("listIndex", listIndex);
                    if (null != playlist) {
                        // Playback state name and current index are stored next to the scroll
                        // position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled the share item is forced into the toolbar with its icon; otherwise
        // it is removed.
        if (shareOptionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (null != menuItem) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != menuItem) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists. A spinner requested earlier
        // (startProgressWhenReady) is started now that refreshItem is set.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) showRefreshAction();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (null != shuffleMenu) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (null != subMenu) {
                // Any mode other than SEQUENTIAL checks the "on" entry, so the radio group shows
                // the stored mode each time the menu opens.
                MenuItem shuffleModeMenu = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (null != shuffleModeMenu) shuffleModeMenu.setChecked(true);
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (null != repeatMenu) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (null != subMenu) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Starts at off so an unexpected mode still leaves one entry checked.
                int idToCheck = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        idToCheck = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        idToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        idToCheck = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatModeMenu = subMenu.findItem(idToCheck);
                if (null != repeatModeMenu) repeatModeMenu.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls so the current row sits at the top with zero offset; -1 means no current
                // track and shows a toast instead.
                if (null != playlist && playlist.getCurrentIndex() != -1) layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                else Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                // Without a playlist the repeat items stay unhandled and fall through to super.
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // handled stays false, so after the mode change the item is also passed to super.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // The scroll position is stored before expansion so refreshPlaylistView can return to
            // it when the new playlist arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:

                // The message is chosen in priority order: the service's now-playing text (ignored
                // when empty or equal to the no-track string) plus a remote track's uri; otherwise
                // the playlist's current item via buildNowPlayingText; and when still empty, the
                // app label in the listening-to format. Example: now-playing text "Song" on a
                // remote track gives the listening-to text for Song, a space, then the uri.
                String message = "";
                if (null != audioService && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (null != trackTitle && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (null != currentTrack && currentTrack.isRemote()) {
                        if (message.length() > 0) message += " ";
                        message += currentTrack.uri;
                    }

                } else if (null != playlist) {
                    if (playlist.getCurrentIndex() != -1) message = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppLabel(Audio570556.this,
                            appLabelId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (null != audioService) {
                    // The stop action comes from the bound service; without one the item is
                    // consumed with no effect.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both exist and the service's playlist is the same playlist as ours;
        // several controls and every service broadcast are gated on this.
        return null != audioService && null != playlist && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu contextMenu, int trackId) {
        // The group id encodes the action and the item id carries the track index, which
        // onContextItemSelected reads back. Info (group 6) is offered only for an existing track,
        // the ringtone entry only with phone service, and each entry only while its enable flag is
        // set.
        if (null == playlist || !playlist.isValidIndex(trackId)) return;

        AudioItem track = playlist.getItem(trackId);
        if (null != track) {
            contextMenu.setHeaderTitle(track.title);
            contextMenu.add(6, trackId, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasPhoneService()) {
            contextMenu.add(1, trackId, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            contextMenu.add(2, trackId, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            contextMenu.add(3, trackId, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            contextMenu.add(4, trackId, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int trackId = item.getItemId();
        // -1 as item id is not a track index, so such items go to super untouched.
        if (trackId == -1) return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            // Groups 1 to 3 first need the system write-settings grant; with it the storage
            // permission step follows, without it the user is sent to the settings screen and
            // onActivityResult resumes the chain.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) requestSetSoundPermission(1, trackId);
                    else requestWriteSettings(1, trackId);
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) requestSetSoundPermission(2, trackId);
                    else requestWriteSettings(2, trackId);
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) requestSetSoundPermission(3, trackId);
                    else requestWriteSettings(3, trackId);
                }
                break;
            // Shares the chosen row rather than the playing track; an empty text falls back to the
            // app label.
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (null != playlist) {
                        AudioItem currentItem = playlist.getItem(trackId);
                        if (null != currentItem) {
                            String message = buildNowPlayingText(currentItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppUtils.getAppLabel(this, appLabelId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (null != shareIntent) startActivity(shareIntent);
                }
                break;
            // Queues a cache download and hands the cache service a PendingIntent for
            // AudioService's PLAY action on this track. That intent carries the track index,
            // playlist id, manager prefix and title, plus a second PendingIntent that loads the
            // saved playlist file.
            case 11:
                if (null != playlist) {
                    AudioItem currentItem = playlist.getItem(trackId);
                    if (null != currentItem && currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, because
                        // PendingIntents that differ only in extras are otherwise treated as the
                        // same one and share one set of extras.
                        int playRequest = IdGenerator.next();
                        // A local copy shadows the field for the rest of this block.
                        Playlist playlist = this.playlist;
                        String proposedTitle = currentItem.title;
                        Intent autoPlayServiceIntent = new Intent("com.mivorio.dev872461.app1010509.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayServiceIntent.putExtra("com.mivorio.dev872461.app1010509.extra.TRACK_INDEX", trackId);
                        autoPlayServiceIntent.putExtra("com.mivorio.dev872461.app1010509.extra.PLAYER_TYPE", 0);
                        if (null != playlist) autoPlayServiceIntent.putExtra("com.mivorio.dev872461.app1010509.extra.PLAYLIST_ID", playlist.id);
                        autoPlayServiceIntent.putExtra("com.mivorio.dev872461.app1010509.extra.PLAYLIST_MANAGER_PREFIX", Audio570556_PlaylistManager.getPrefix());
                        if (null != proposedTitle && !proposedTitle.isEmpty()) autoPlayServiceIntent.putExtra("com.mivorio.dev872461.app1010509.extra.TITLE", proposedTitle);
                        Intent playlistLoadIntent = Audio570556_PlaylistManager.createLoadIntent(this, "Audio570556_playlist.json");
                        autoPlayServiceIntent.putExtra("com.mivorio.dev872461.app1010509.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, playRequest, autoPlayServiceIntent, 0);
                        if (null != autoPlayIntent) {
                            // A bound cache service takes the request directly; otherwise the same
                            // request goes out as a DOWNLOAD intent with AUTOPLAY true.
                            if (null != cacheService) {
                                cacheService.startDownload(currentItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev872461.app1010509.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev872461.app1010509.extra.FROM_URI", currentItem.uri);
                                intent.putExtra("com.mivorio.dev872461.app1010509.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev872461.app1010509.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download: same eligibility test as group 11, cacheable and not a live stream,
            // with auto-play off.
            case 12:
                if (null != playlist) {
                    AudioItem currentItem = playlist.getItem(trackId);
                    if (null != currentItem && currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
                        if (null != cacheService) {
                            cacheService.download(currentItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev872461.app1010509.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev872461.app1010509.extra.FROM_URI", currentItem.uri);
                            intent.putExtra("com.mivorio.dev872461.app1010509.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancel only works through the binding; without cacheService the selection is
            // consumed with no effect.
            case 13:
                if (null != playlist && null != cacheService) {
                    AudioItem currentItem = playlist.getItem(trackId);
                    if (null != currentItem) {
                        cacheService.cancelDownload(currentItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both start playback of the chosen row.
            case 14:
                playTrackAt(trackId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrackAt(trackId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause here and stop in group 17 act only when the chosen row is the current track of
            // the playlist the service is playing; for any other row the selection is consumed
            // silently.
            case 16:
                if (null != audioService && null != playlist
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (null != audioService && null != playlist
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Restarts progress from zero. For the service's current track it seeks to 0 and also
            // resets the cached progress; for any other row only the cache service's stored
            // progress is reset, which needs the binding. Rows are redrawn only when something
            // changed.
            case 18: {
                boolean updated = false;
                if (null != audioService && null != playlist) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (null != cacheService) {
                            cacheService.setProgress(playlist.getUri(trackId), 0);
                        }
                        updated = true;
                    }
                    else if (null != cacheService) {
                        cacheService.setProgress(playlist.getUri(trackId), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) adapter.notifyDataSetChanged();
                    }
                }
                }
                break;
            case 19:
                // Deletes the cached copy through the binding, or with a DELETE intent to the
                // cache service when unbound.
                if (null != playlist) {
                    AudioItem currentItem = playlist.getItem(trackId);
                    if (null != currentItem) {
                        if (null != cacheService) {
                            cacheService.deleteCache(currentItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev872461.app1010509.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev872461.app1010509.extra.FROM_URI", currentItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // pendingItem is set before showDialog because onPrepareDialog reads it to start the
            // fetch.
            case 6:
                if (null != playlist) {
                    AudioItem infoItem = playlist.getItem(trackId);
                    if (null != infoItem) {
                        pendingItem = infoItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every listed group reports the item as handled, even when its preconditions failed and
        // nothing happened.
        return true;
    }

    private void requestSetSoundPermission(int ringtoneType, int trackId) {
        // The request is recorded first so the asynchronous permission result can find the track.
        // Without the storage permission it asks, through a rationale dialog when the platform
        // says one is due, with the sound type as request code and returns; with it the sound is
        // set at once and the request cleared.
        pendingPermissionCode = ringtoneType;
        pendingPermissionArg = trackId;
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener cb = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // OK forwards pendingPermissionCode as the request code, which
                            // onRequestPermissionsResult maps back to the sound type.
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio570556.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // Declining drops the stored request so a later result cannot
                                // apply a stale track.
                                pendingPermissionCode = -1;
                                pendingPermissionArg = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelCb = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionArg = -1;
                    }
                };
                showPermissionRationale(message, cb, cancelCb);
            } else {
                // The request code 1, 2 or 3 doubles as the sound type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
            return;
        }
        // Example: type 2 on track 5 sets track 5 as the notification sound; a type outside 1 to 3
        // sets nothing.
        switch (ringtoneType) {
            case 1:
                setSystemSound(trackId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSystemSound(trackId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSystemSound(trackId, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionCode = -1;
        pendingPermissionArg = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the sound type and the track comes from pendingPermissionArg. A
        // denied or empty result sets nothing, and both pending fields are cleared on every path,
        // including codes passed to super.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionCode = -1;
        pendingPermissionArg = -1;
    }

    /**
     * Records the request, then explains and opens the system screen where the user lets this
     * package write settings; request code 50 routes the return to onActivityResult.
     */
    private void requestWriteSettings(int ringtoneType, int trackId) {
        pendingPermissionCode = ringtoneType;
        pendingPermissionArg = trackId;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener cb = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: scheme opens the settings screen for this app only.
                        intent.setData(Uri.parse("package:com.mivorio.dev872461.app1010509"));
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = -1;
                        pendingPermissionArg = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelCb = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingPermissionArg = -1;
            }
        };
        showPermissionRationale(message, cb, cancelCb);
    }

    private boolean canWriteSettings() {
        // Before API 23 writing system settings is granted at install time, so only newer versions
        // check Settings.System.canWrite.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(Audio570556.this);
        }
        return true;
    }

    /**
     * Managed dialog ids: 3 is the progress dialog while metadata loads, 2 is the track info
     * dialog.
     */
    static final int DIALOG_GET_TRACK_INFO = 3;


    /**
     * Ends a fetch: clears the pending task and item, then on the handler's thread closes the
     * progress dialog and fills the info fields. Stream status info adds the song title under the
     * item title and a block of listener and bitrate lines; null or ShoutcastInfo.empty() gives
     * just the item title. Artist, album and year are always blank on this path.
     */
    void loadTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;
        // The handler was created with the activity on the main thread, so the dialog calls run
        // there whichever thread reports the result.
        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String lineSeparator = System.getProperty("line.separator");
                    if (null != info && info != ShoutcastInfo.empty()) {
                        String infoTitle = "";
                        // Example: item title "Radio" and song title "Tune" give "Radio", a blank
                        // line, then "Tune"; an empty song title leaves just "Radio".
                        if (info.getSongTitle().length() > 0) infoTitle = info.getSongTitle();
                        if (infoTitle.length() > 0)
                            infoTitle = item.title + lineSeparator + lineSeparator + infoTitle;
                        else {
                            infoTitle = item.title;
                        }
                        trackInfoTitle = infoTitle;
                        String monitorInfo;
                        // A non-zero status reads as online. The lines are joined with the
                        // platform line separator: status, current and unique listeners, peak,
                        // maximum, bitrate.
                        monitorInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        monitorInfo += lineSeparator;
                        monitorInfo += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        monitorInfo += lineSeparator;
                        monitorInfo += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        monitorInfo += lineSeparator;
                        monitorInfo += getString(R.string.metadata_max_listeners, info.maxListeners);
                        monitorInfo += lineSeparator;
                        monitorInfo += getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = monitorInfo;
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog so onPrepareDialog fills the view and a recreation
                    // shows it again.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewMetadata(item.uri);
                }
            });
        }
    }

    /**
     * Content view of the info dialog, set when it is created; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Texts shown by the track info dialog; each section is hidden when its text is null or empty,
     * and all are saved with the instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null only while a fetch is outstanding.
     */
    AudioItem pendingItem;
    /**
     * The running fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    MetadataTask pendingTask;
    /**
     * Written from a fetch callback and read on the main thread, hence volatile; it holds one uri,
     * so only the latest failure is remembered.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be shown; OK and cancel clear it.
     */
    boolean showingTrackInfo;

    static final int DIALOG_TRACK_INFO = 2;

    // false for the stream address whose info page last failed to load
    private boolean hasNewMetadata(final String url) {
        // Example: after a fetch for a stream returned null, its uri sits in lastBadHtml, so this
        // returns false and the next info request shows plain info without querying the stream
        // again.
        return null != url && !url.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // A fresh content view is inflated each time the dialog is created, and trackInfoView
            // follows it so preparation and state saving use the current one.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(Audio570556.this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                // Dismissing either way clears the flag, so onPrepareDialog stops
                                // filling the view and the saved state no longer asks for it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progDialog = new ProgressDialog(Audio570556.this);
                dialog = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog so the next showDialog creates
                // and prepares a new one; with no task running the dialog just closes.
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (null != pendingTask) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        final AudioItem item;
        if (DIALOG_TRACK_INFO == id) {
            // Runs every time the dialog is shown, including after recreation. Each of the five
            // sections shows its heading, divider and text only when the text is non-empty, and
            // hides all three otherwise.
            if (showingTrackInfo && null != trackInfoView) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (null != titleText) {
                    // An empty title shows a fixed no-title text instead.
                    if (null != trackInfoTitle && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
                    if (null != heading) heading.setVisibility(View.VISIBLE);
                    if (null != line) line.setVisibility(View.VISIBLE);
                    if (null != artistText) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != heading) heading.setVisibility(View.GONE);
                    if (null != line) line.setVisibility(View.GONE);
                    if (null != artistText) artistText.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
                    if (null != heading) heading.setVisibility(View.VISIBLE);
                    if (null != line) line.setVisibility(View.VISIBLE);
                    if (null != albumText) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != heading) heading.setVisibility(View.GONE);
                    if (null != line) line.setVisibility(View.GONE);
                    if (null != albumText) albumText.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (null != trackInfoYear && trackInfoYear.length() > 0) {
                    if (null != heading) heading.setVisibility(View.VISIBLE);
                    if (null != line) line.setVisibility(View.VISIBLE);
                    if (null != yearText) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != heading) heading.setVisibility(View.GONE);
                    if (null != line) line.setVisibility(View.GONE);
                    if (null != yearText) yearText.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView monitorText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
                    if (null != heading) heading.setVisibility(View.VISIBLE);
                    if (null != line) line.setVisibility(View.VISIBLE);
                    if (null != monitorText) {
                        monitorText.setText(trackInfoShoutcast);
                        monitorText.setVisibility(View.VISIBLE);
                    }
                }  else {
                    if (null != heading) heading.setVisibility(View.GONE);
                    if (null != line) line.setVisibility(View.GONE);
                    if (null != monitorText) monitorText.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
                    if (null != heading) heading.setVisibility(View.VISIBLE);
                    if (null != line) line.setVisibility(View.VISIBLE);
                    if (null != descriptionText) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (null != scrollView) {
                            // Posted so the saved offset is applied after the dialog has laid out
                            // its content.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (null != heading) heading.setVisibility(View.GONE);
                    if (null != line) line.setVisibility(View.GONE);
                    if (null != descriptionText) descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (DIALOG_GET_TRACK_INFO == id) {
            // Starts the fetch for pendingItem. Live streams query the stream's status info unless
            // the same uri failed last time; other items read tags from the asset file or from the
            // remote uri. Without a pending item there is nothing to wait for and the dialog is
            // removed.
            if (null != pendingItem) {
                item = pendingItem;
                if (item.type.isLiveStream()) {
                    if (hasNewMetadata(item.uri)) {
                        pendingItem = item;
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onResult(ShoutcastInfo info) {
                                // A null result marks this uri as failed; loadTrackInfo then shows
                                // plain info for it.
                                if (null == info) lastBadHtml = item.uri;
                                loadTrackInfo(item, info);
                            }
                        });
                        pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    }
                    else {
                        loadTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    pendingItem = item;
                    // Shared by the asset and remote tasks: a non-empty tag title replaces the
                    // item title, and the other tags fill album, artist and year.
                    MetadataTask.Listener metadataListener = new MetadataTask.Listener() {
                        @Override
                        public void onResult(String title, String album, String artist, String year) {
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                            trackInfoTitle = null != title && title.length() > 0 ? title : item.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                        pendingTask = assetTask;
                        try {
                            // Example: asset folder "sounds" and uri "beep.mp3" open
                            // "sounds/beep.mp3"; an empty or missing folder opens the uri as it
                            // is.
                            String fetchUrl = item.uri;
                            // A fetch restored before the playlist has loaded has no folder.
                            String prefix = null != playlist ? playlist.assetFolder : null;
                            if (null != prefix && !"".equals(prefix)) fetchUrl = prefix + "/" + fetchUrl;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fetchUrl)});
                        } catch (IOException e) {
                            // An asset that cannot be opened still ends the wait, with a plain
                            // info dialog built from the item.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (null != handler) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(metadataListener);
                        pendingTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Posted, so the removal runs after the current show has finished.
                if (null != handler) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the write-settings screen. With the grant now present and a request
        // recorded, the chain continues to the storage permission step; without the grant the
        // request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingPermissionArg != -1) {
                    requestSetSoundPermission(pendingPermissionCode, pendingPermissionArg);
                }
            } else {
                pendingPermissionCode = -1;
                pendingPermissionArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing telephony manager counts as phone service; only an explicit PHONE_TYPE_NONE means
     * no phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Each failed check shows its own toast: storage not mounted, no playlist, no item at the
     * index, a live stream, or a ringtone request without phone service. When all pass,
     * SetRingtoneService receives the item, the playlist's asset folder and the sound type.
     */
    private void setSystemSound(int trackId, int soundType) {
        if (isStorageMounted()) {
            if (null != playlist) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackId)) item = playlist.getItem(trackId);
                if (null != item) {
                    if (!item.type.isLiveStream()) {
                        if (hasPhoneService() || soundType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(Audio570556.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev872461.app1010509.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev872461.app1010509.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                            intent.putExtra("com.mivorio.dev872461.app1010509.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        } else {
                            Toast.makeText(Audio570556.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(Audio570556.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(Audio570556.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Audio570556.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Audio570556.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here have names; any other value throws.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount fails the check.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Builds the share text. A titled item gives the title with any album, artist and year in
     * parentheses, comma-separated in that order, and a remote item appends its uri. Example:
     * title "Song", artist "Band", no album or year gives "Song (Band)". An untitled item uses its
     * uri, a null item an empty name, and the result is always wrapped in the listening-to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String baseName = "";
        if (null != item) {
            String titleName = item.title;
            if (null != titleName && titleName.length() > 0) {
                baseName = titleName;
                String details = "";
                String albumStr = item.album;
                String artistStr = item.artist;
                String yearStr = item.year;
                boolean hasAlbum = null != albumStr && albumStr.length() > 0;
                boolean hasArtist = null != artistStr && artistStr.length() > 0;
                boolean hasYear = null != yearStr && yearStr.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    baseName += " (";
                    if (hasAlbum) {
                        details += albumStr;
                        if (hasArtist) {
                            details += ", " + artistStr;
                        }
                        if (hasYear) {
                            details += ", " + yearStr;
                        }
                    } else if (hasArtist) {
                        details += artistStr;
                        if (hasYear) {
                            details += ", " + yearStr;
                        }
                    } else if (hasYear) {
                        details += yearStr;
                    }
                    baseName += details;
                    baseName += ")";
                }
                if (item.isRemote()) {
                    if (baseName.length() > 0) baseName += " ";
                    baseName += item.uri;
                }
            } else {
                String url = item.uri;
                if (null != url && url.length() > 0) {
                    baseName = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, baseName);
    }

    /**
     * Handles the playback bar. Play, pause and stop need the service; previous and next drive the
     * service only when it plays this playlist, and otherwise just move this playlist's cursor and
     * redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (null == view) return;
        switch (view.getId()) {
            case R.id.play:
                if (null != audioService) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The current index is sent as the track to play; without a playlist 0 is
                    // sent.
                    intent.putExtra("com.mivorio.dev872461.app1010509.extra.TRACK_INDEX", null != playlist ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev872461.app1010509.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (null != audioService) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (null != audioService) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (null != playlist) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(Audio570556.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (null != playlist) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(Audio570556.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // The button toggles between the two shuffle modes and announces the result in a
                // toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Each press moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                switch (currentRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    // shows the refresh progress now, or once the menu item exists
    private void showRefreshAction() {
        if (null != refreshItem) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (null != refreshItem) MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    /**
     * Redraws the playback bar. When the service is missing or plays another playlist, the bar is
     * reset to an idle no-track state and the rows are redrawn. Otherwise the seek bar range is
     * the track duration, position and total time are shown with -1 read as unknown (0:00), and
     * progressUpdater is scheduled while playing.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (null != seekBar) {
            if (null != audioService && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced from the service only when no view is cached yet, no text
                // is set, or the no-track text is showing, so a title from a newer broadcast is
                // not overwritten.
                if (null == titleView || null == statusText || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                pos = audioService.getDuration();
                if (pos != -1) {
                    setTotalTimeText(TimeFormatter.format(pos));
                } else {
                    setTotalTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // Starts the once-per-second progress loop; progressUpdater reschedules itself
                    // while playing.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A new listener is set on each refresh. Only user drags seek, and only while the
            // service plays this playlist; the time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int pos, boolean changedByUser) {
                    if (changedByUser && null != audioService) {
                        if (isPlayingThisPlaylist()) audioService.seekTo(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayButtons(audioService.isPlaying());
        }
    }


    /**
     * Sends the file name and the maximum age in milliseconds to the manager's LOAD action;
     * PlaylistManagerReceiver handles the LOADED answer, and a NOT_LOADED answer by expanding.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev872461.app1010509.Audio570556.PlaylistManager.action.LOAD", null,
                this, Audio570556_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.FILENAME", "Audio570556_playlist.json");
        intent.putExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The SAVE intent carries only the file name, so the playlist is handed over through the
     * manager's static setter before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev872461.app1010509.Audio570556.PlaylistManager.action.SAVE", null,
                this, Audio570556_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.FILENAME", "Audio570556_playlist.json");
        Audio570556_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands a newly received playlist to the service, keeping its current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Called with the playlist field already pointing at newPlaylist. If the service's
        // playlist fails isSameAs against ours, the new list replaces it only when it is the same
        // playlist, and the service's current track is located in it. On every path that
        // continues, the new list takes the service's playback state and is set on the service.
        if (null != audioService && null != newPlaylist) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (null != servicePlaylist) {
                Playlist.validate();
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;
                    // Example: the service is on index 4, but index 4 of the new list holds
                    // another track and the playing one sits at 2; indexOf, or the uri search when
                    // that fails, gives 2 and the new list's current index becomes 2. An index of
                    // -1 leaves the current index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (null != currentItem) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private boolean cacheFileExists(String fileName) {
        // False without a bound cache service or a file name; otherwise checks for the file inside
        // the cache directory.
        return null != cacheService && null != fileName && fileName.length() > 0
                && new File(cacheService.getCachePath(), fileName).exists();
    }

    /**
     * Created with the activity on the main thread, so posted work runs there.
     */
    private final Handler handler = new Handler();
    /**
     * Each run flips the current time label between visible and invisible, giving the paused
     * blink; resetBlink stops it and leaves the label visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (null != currentTimeView) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the position once per second and reschedules itself only while the service is
     * playing. onStop nulls seekBar, which ends the loop at the next run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (null != audioService && null != seekBar) {
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev872461.app1010509.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev872461.app1010509.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reconciles the cache service's records with the playlist and with files on storage, off the
     * main thread. A record marked downloaded whose file is gone or whose cache is disabled is
     * unmarked; a DOWNLOADED state without the mark is marked when the file exists, else reset to
     * NONE. With a service it also starts queued downloads when auto-download is on and mirrors
     * playback onto the current track. It returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio570556 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(final Object... nothing) {
            boolean changed = false;
            if (null != activity.playlist && null != activity.cacheService) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (null != activity.audioService) {
                    final boolean match = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item makes every
                    // isCurrent false.
                    AudioItem currentItem = match ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (null != item) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setCached(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!match || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // when paused; a stopped service leaves its status untouched and does
                            // not count as a change.
                            if (match && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file reconciliation runs.
                    final int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (null != item) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setCached(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // Rows are redrawn only when the task finished uncancelled and changed a record.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && null != activity.recyclerView) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (null != adapter) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED both take the playlist from the manager's
     * static holder, keep this screen's repeat and shuffle modes, sync it to the service and
     * redraw; NOT_LOADED falls back to expansion; an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev872461.app1010509.Audio570556.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service with the old
                // playlist; a service with no playlist also counts as playing this one.
                boolean playingThisPlaylist = false;
                if (null != audioService) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (null == servicePlaylist || servicePlaylist.isSamePlaylist(playlist))
                        playingThisPlaylist = true;
                }
                // Read before the playlist is replaced so the stored modes override those in the
                // received list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist receivedPlaylist = Audio570556_PlaylistManager.getCurrentPlaylist();
                if (null != receivedPlaylist) {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saves the freshly loaded list through the manager.
                    savePlaylist();
                    // A service that had no playlist or this one receives the new list with
                    // startPosition 0; a service on another playlist is left alone.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    // A paused service on this playlist restarts the blink cue.
                    if (null != audioService && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (null != blinker) blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev872461.app1010509.Audio570556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The load produced no playlist, so an expansion is started instead.
                expandPlaylist();
            } else if ("com.mivorio.dev872461.app1010509.Audio570556.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisPlaylist = false;
                if (null != audioService) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (null == servicePlaylist || servicePlaylist.isSamePlaylist(playlist))
                        playingThisPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist receivedPlaylist = Audio570556_PlaylistManager.getCurrentPlaylist();
                if (null != receivedPlaylist) {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when no playlist came back.
                hideRefreshAction();
            } else if ("com.mivorio.dev872461.app1010509.Audio570556.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.STATUS");
                if (null != status) {
                    // valueOf throws for a status string that is not a PlaylistStatus name; only
                    // ERROR_EXPANDING changes the screen.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors service broadcasts into the bar, but only while the service plays this playlist, so
     * playback of another playlist does not change this bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AudioService.PlaybackState playbackState;
            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev872461.app1010509.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev872461.app1010509.extra.STATE");
                intent.getIntExtra("com.mivorio.dev872461.app1010509.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum constant name.
                playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing already shows the pause button and a zeroed position with no
                    // blink.
                    case Preparing:
                        if (null != audioService) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        resetBlink();
                        if (null != seekBar) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // seekBar may have been cleared in onStop, so it is looked up again here.
                        if (null == seekBar) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (null != seekBar) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        resetBlink();

                        // A real title is blanked on stop; the no-track text is kept.
                        if (null != statusText
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (null != blinker) blinker.start();
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        resetBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after each state change so the current row's status follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev872461.app1010509.broadcast.POSITION_CHANGED".equals(action)) {
                if (null != seekBar) {
                    int pos = intent.getIntExtra("com.mivorio.dev872461.app1010509.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev872461.app1010509.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackText = intent.getStringExtra("com.mivorio.dev872461.app1010509.extra.NOW_PLAYING_TEXT");
                if (null != trackText && trackText.length() != 0) {
                    // While stopped, a new title is blanked unless the no-track text is showing;
                    // an empty or missing text shows the no-track text.
                    if (null != audioService && audioService.getState() == AudioService.PlaybackState.Stopped
                            && null != statusText
                            && !statusText.equals(getString(R.string.no_track))) {
                        trackText = "";
                        setTrackTitle(trackText);
                    } else {
                        setTrackTitle(trackText);
                    }
                } else {
                    trackText = getString(R.string.no_track);
                    setTrackTitle(trackText);
                }
            } else if ("com.mivorio.dev872461.app1010509.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev872461.app1010509.extra.ERROR_MESSAGE");
                // The error message replaces the title.
                if (null != errorText) setTrackTitle(errorText);
            }
        }
    }

    /**
     * Read from preferences in onStart.
     */
    private PlayerType playbackType = PlayerType.STREAM;
    /**
     * serviceBound follows the connection callbacks; bindPending covers the time between
     * bindService and onServiceConnected.
     */
    private boolean serviceBound, bindPending;

    /**
     * Feature flags gating the context menu entries and the share action; all start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * -1 means no auto-play request.
     */
    private int autoPlayIndex = -1;
    private int lastRotation = -1;

    /**
     * Looked up on first use and cached by the setter helpers; onStop clears titleView.
     */
    private TextView totalTimeView, currentTimeView, titleView;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;
    /**
     * One toast is reused so quick repeated presses replace its text instead of queueing new
     * toasts.
     */
    private Toast toast = null;

    int appLabelId = -1;
    private int primaryColor = -1 ^ 0x20000000;
    private int secondaryColor = -1 ^ 0x20000000;

    /**
     * Toggled by each blinker run.
     */
    private boolean blinkVisible;

    private AudioCacheService cacheService;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved with
     * the instance state and compared with the no-track string to tell a real title from the idle
     * text.
     */
    private String statusText;

    /**
     * Pause shows only while playing this playlist, otherwise play shows; when both views exist,
     * exactly one is visible.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (null == playButton) playButton = (ImageButton) findViewById(R.id.play);
        if (null != playButton) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (null == pauseButton) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (null != pauseButton) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it primary; every other mode resets the
     * drawable and uses the secondary colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null == shuffleButton) return;
        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS end up tinted
     * primary, OFF and anything else secondary.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (null == repeatIcon) return;
        switch (repeatMode) {
            case OFF:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (null != message && message.length() > 0) {
            if (null == toast) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (null != toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The time views are cached on first use; a missing view makes the call do nothing.
     */
    private void setTotalTimeText(String text) {
        if (null == totalTimeView) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (null != totalTimeView) totalTimeView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (null == currentTimeView) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (null != currentTimeView) currentTimeView.setText(text);
    }

    /**
     * statusText is updated before the view check so the text is kept until the view exists.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (null == titleView) titleView = (TextView) findViewById(R.id.track_title);
        if (null != titleView) titleView.setText(text);
    }

    /**
     * Only acts once currentTimeView has been cached by setCurrentTimeText.
     */
    private void resetBlink() {
        if (null != blinker && null != currentTimeView) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
