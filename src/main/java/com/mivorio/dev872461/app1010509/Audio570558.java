/*
 * Activity that lists a playlist of audio tracks and drives playback through the bound
 * AudioService. It sends commands as startService intents and shows the service's state through
 * local broadcasts. The playlist is either built directly from resource arrays, or loaded,
 * expanded and saved by Audio570558_PlaylistManager, which publishes its result through a static
 * current playlist and broadcasts. The playlist and audioService fields are the shared state, and
 * most paths check isPlayingCurrentPlaylist before touching the player UI. onStart binds the
 * service and registers three receivers, and onStop undoes both. A long-press menu routes by group
 * id to ringtone setting (behind write-settings and storage permission), sharing, cache actions
 * and a track-info dialog filled by background tasks.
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
 Audio player class that supports local and network resources, as well as downloading and caching of remote files.
 */

public class Audio570558 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * File name given to the playlist manager for LOAD, SAVE, EXPAND and createLoadIntent. All
     * four use the same name, so a playlist saved after expanding is the one found by the next
     * load.
     */
    private static final String PLAYLIST_FILENAME = "Audio570558_playlist.json";

    /**
     * Shared-preferences file that keeps the shuffle and repeat choices across launches. It is
     * separate from getPreferences(), which holds the list scroll position.
     */
    private static final String PREFS_NAME = "com.mivorio.dev872461.app1010509.AudioActivity";
    /**
     * Key under which setShuffleMode stores the ShuffleMode constant name; loadShuffleMode reads
     * it back.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Key under which setRepeatMode stores the RepeatMode constant name; loadRepeatMode reads it
     * back.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Passed to the cache service's switchFile when cacheServiceConnection connects.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * Passed to the cache service's mergeFile right after switchFile, in that order.
     */
    private static final String CACHE_FOLDER = "Audio570558_cache.dat";

    /**
     * showDialog id of the finished track-info dialog, which onPrepareDialog fills from the
     * trackInfo* fields.
     */
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * showDialog id of the indeterminate progress dialog; preparing it starts the metadata fetch
     * for pendingItem.
     */
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate, so an open track-info
     * dialog comes back with the same text after the activity is recreated.
     */
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_SHOUTCAST= "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String SHOWINGTRACKINFO = "ShowingTrackInfo";

    /**
     * Only ever used multiplied by 1440: 60000 × 1440 = 86,400,000 ms, one day, passed as the
     * playlist file's maximum age.
     */
    private static final int METADATA_MAX_TIME_MILLISECONDS = 60000; // one minute

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * ringtone chain.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Extra key for the PendingIntent that asks the playlist manager to load PLAYLIST_FILENAME,
     * attached to the download-then-play intent.
     */
    private static final String PLAYLIST_LOAD_INTENT = "com.mivorio.dev872461.app1010509.extra.PLAYLIST_LOAD_INTENT";

    private static final String INTENT_FROM_NOTIFICATION = "fromNotification";

    /**
     * Fetched again in updatePlayerUi and set to null in onStop; progressUpdater stops
     * rescheduling once it is null.
     */
    private SeekBar seekBar;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Current playlist. It is replaced by the service's instance when both describe the same
     * playlist, and by the manager's instance when a load or expand finishes.
     */
    private Playlist playlist;

    /**
     * Set from the binder in onServiceConnected. It stays null until the first connection and is
     * cleared in onDestroy, so every command path checks it for null first.
     */
    private AudioService audioService;
    /**
     * Only cacheServiceConnection sets this. Download and delete actions fall back to startService
     * intents for AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * True once onServiceConnected has run; onServiceDisconnected and onStop reset it.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * Marks a bindService call that has not been undone yet. onStart therefore does not bind
     * twice, and onStop can unbind before the connection callback arrives.
     */
    private boolean bindRequested = false;

    /**
     * Records a refresh animation asked for before the refresh menu item exists.
     * onCreateOptionsMenu starts the animation later, and the flag is kept in the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item; it is set when the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Cancelled and cleared in onStop.
     */
    private RefreshTask refreshTask;
    /**
     * One checker shared by every instance of this activity, since the field is static.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private AudioCacheControl cacheSession;

    /**
     * Flags for the ringtone, notification, alarm and share entries added by onCreateTrackMenu;
     * onContextItemSelected checks each one again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    /**
     * True shows the share item always as a toolbar action with an icon; false removes it from the
     * options menu.
     */
    private boolean shareInMenu = true;

    private static boolean defaultEnabled = true;

    /**
     * Each of these three kinds is also the request code passed to requestPermissions, which lets
     * onRequestPermissionsResult map a grant back to ringtone, notification sound or alarm sound.
     */
    private static final int REQUEST_STORAGE_PERMISSION = 1;
    private static final int REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION = 2;
    private static final int REQUEST_STORAGE_PERMISSION_FOR_ALARM = 3;

    /**
     * Kind of sound whose setting is waiting for a permission step, or -1 for none. It lives
     * through the permission dialogs and the settings screen.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Track position waiting with pendingPermissionRequest, despite the field's name; -1 when
     * nothing is pending.
     */
    private int pendingRequestCode = -1;

    /**
     * Vertical scroll of the track-info dialog; it is saved in the bundle and applied by a posted
     * scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Text of the track-info dialog. onPrepareDialog hides a section (heading, divider line and
     * text) whenever its string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track-info dialog should be visible. The OK button or cancel clears it, and
     * onPrepareDialog leaves the dialog untouched when it is false.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Item whose info is being fetched. It is saved as a parcelable, so a recreated progress
     * dialog starts the fetch again for the same item.
     */
    AudioItem pendingItem;
    /**
     * Running metadata or status-page task; canceling the progress dialog and onDestroy both
     * cancel it.
     */
    MetadataTask infoTask;
    /**
     * Uri of the last live stream whose status lookup returned null. isNewTrackInfo skips a second
     * lookup for that same uri, and the value is saved in the bundle.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays need expanding by the playlist manager. The playlist is then
     * loaded from file, reloaded on restart and saved on stop.
     */
    private boolean playlistExpandable;

    /**
     * Created once by showToast and reused, so a new shuffle or repeat message replaces the one on
     * screen instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * App label resource id, looked up once in onCreate and used as the fallback share text.
     */
    int appLabelId = -1;
    /**
     * Starting tint, all bits set except bit 29. It is kept only when the toolbar_theme attribute
     * resolves to 0 and no swatch default is supplied.
     */
    private int primaryColor = -1 & ~(1 << 29);
    /**
     * Last swatch color from onToolbarSwatchReady, used as the background of the controls bar.
     */
    private int swatchColor;
    /**
     * Tint for the inactive shuffle and repeat indicators. applyToolbarColors first makes it equal
     * to primaryColor and then derives it from the theme.
     */
    private int secondaryColor = -1 & ~(1 << 29);

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio570558_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The body is empty and super is not called, so the base class's handling of this hint does
     * not run for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The audio_main layout must contain the music_controls ViewStub and the recycler that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Wires the controls, restores the dialog and title state, then either builds the playlist at
     * once or asks the playlist manager for it. The service is bound later, in onStart.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio570558_activity_title);

        // View.NO_ID makes the inflated controls keep the id their root has in
        // music_controls. onToolbarSwatchReady relies on finding that root as R.id.music_controls
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            final View stubView = stub.inflate();
            // If inflation returns no view, the stub is hidden so it takes no space.
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because setPlayPauseVisibility swaps their visibility.
        // The other buttons only need the shared click listener, and onClick tells them apart by
        // view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton =  (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton =  (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton =  (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton =  (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        final ImageButton stopButton =  (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so it can skip a relayout.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only once per instance; -1 means not yet looked up.
        if (appLabelId == -1) {
            appLabelId = AppUtils.getAppLabelId(this);
        }

        // true while the track info dialog or its progress dialog is being restored
        boolean restoringTrackInfo = false;
        showingTrackInfo = false;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWINGTRACKINFO);
            showingTrackInfo = restoringTrackInfo;
            // This key is spelled the same way in onSaveInstanceState; both must stay in step or
            // the bad-stream memory is lost.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A non-null item means a fetch was running when the state was saved, so it counts as
            // restoring the dialog and also changes the playlist's cache age below.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast= savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);

            // The restored title is shown at once and stored in statusText. updatePlayerUi later
            // replaces it only when titleView is null or the title is the no-track text.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startedIntent = getIntent();
        // a recreated screen does not play the requested track again
        if (startedIntent != null && savedInstanceState == null) {
            // -1 means no track is requested. The request is used once, by whichever of
            // bindPlaylistAdapter or onServiceConnected first has both a playlist and a connected
            // service.
            autoPlayTrack = startedIntent.getIntExtra("AutoPlayTrack", -1);
            startedIntent.getBooleanExtra(INTENT_FROM_NOTIFICATION, false);
        }

        pendingAutoPlay = false;

        // The playlist is prepared here only when the manager is not already loading. Otherwise a
        // load started earlier ends with a PLAYLIST_LOADED broadcast, which the receiver
        // registered in onStart handles.
        if (!Audio570558_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio570558_track_types, R.array.Audio570558_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: on a plain start the age is 60000 × 1440 = 86,400,000 ms (one day).
                // While the info dialog is shown or being restored, 0 is passed instead.
                long maxAgeMilliseconds = (!showingTrackInfo && !restoringTrackInfo) ? METADATA_MAX_TIME_MILLISECONDS * 1440L : 0; // cache for one day
                loadPlaylistFile(maxAgeMilliseconds);
            } else {
                // A non-expandable playlist is built from the four resource arrays on the main
                // thread, with the same id that expandPlaylist uses.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio570558/playlist_1";
                final Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio570558_track_files, R.array.Audio570558_track_titles, R.array.Audio570558_track_descriptions, R.array.Audio570558_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Shuffle and repeat come from preferences first, so the user's last choice
                // applies to the new playlist.
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.activityClassName = getClass().getName();
                playlist = trackBuilder.build();
                // audioService is still null in onCreate, so this only attaches the adapter; any
                // auto-play waits for onServiceConnected.
                bindPlaylistAdapter();
            }
        } else {
            // On a recreation the flags from the bundle are kept. Only a fresh start works them
            // out again from the resources.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio570558_track_types, R.array.Audio570558_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio570558_PlaylistManager.isLoading(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Only the rotation is recorded; nothing else in this class reads the display.
        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the colors from the theme; onToolbarSwatchReady may
        // apply them again later.
        applyToolbarColors(-1);
    }

    /**
     * Works out primaryColor (from the theme when defaultColor is -1, otherwise the given color)
     * and secondaryColor, then tints the controls. An opaque white default, whose int value is -1,
     * is handled like the theme request.
     */
    private void applyToolbarColors(final int defaultColor) {
        if (defaultColor == -1) {
            final int toolbarTheme = ThemeUtils.resolveResourceId(Audio570558.this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Audio570558.this, toolbarTheme));
            }
        } else {
            primaryColor = defaultColor;
        }
        // Without a toolbar theme the secondary tint stays equal to the primary one, so the
        // indicators look the same as the other controls.
        secondaryColor = primaryColor;
        final int toolbarTheme = ThemeUtils.resolveResourceId(Audio570558.this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(Audio570558.this, toolbarTheme), primaryColor);
        }
        // Play, pause, prev, next, the title and both times get the primary tint. Shuffle and
        // repeat get the secondary tint until updateShuffleIcon or updateRepeatIcon marks them
        // active with the primary tint.
        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(primaryColor);
        }
        final TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(primaryColor);
        }
        final ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int defaultColor) {
        // -1 means no swatch is available; the controls background is then left alone, but the
        // colors are still applied.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            // Found by the music_controls id because onCreate inflated the stub with View.NO_ID,
            // so the root keeps that id from the layout.
            final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColors(defaultColor);
    }

    private int displayRotation = -1;

    private static String getEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reads the player type, binds the audio service, registers the service, ringtone and playlist
     * receivers, and draws the player bar in its current state.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when no binding exists or is pending, so calling onStart again adds no second
        // connection.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev872461.app1010509.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev872461.app1010509.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed. The connection callback arrives
            // later, so the updatePlayerUi call at the end of onStart shows the no-track state
            // until then.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        final IntentFilter audioFilter;
        // Receivers are created only when null. onStop unregisters them and sets them to null, so
        // each start registers a fresh set exactly once.
        if (audioReceiver == null) {
            // These actions must match the strings AudioServiceReceiver compares against; an
            // action left out here never reaches it.
            audioFilter = new IntentFilter("com.mivorio.dev872461.app1010509.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev872461.app1010509.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev872461.app1010509.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev872461.app1010509.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev872461.app1010509.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        IntentFilter ringtoneFilter;
        if (ringtoneReceiver == null) {
            ringtoneFilter = new IntentFilter("com.mivorio.dev872461.app1010509.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev872461.app1010509.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        IntentFilter playlistFilter;
        if (playlistReceiver == null) {
            // Covers every action PlaylistManagerReceiver handles, including PLAYLIST_SAVED, which
            // it ignores.
            playlistFilter = new IntentFilter("com.mivorio.dev872461.app1010509.Audio570558.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev872461.app1010509.Audio570558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev872461.app1010509.Audio570558.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev872461.app1010509.Audio570558.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev872461.app1010509.Audio570558.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Resets or refreshes the seek bar, times, title and play/pause buttons from whatever
        // service state is known so far.
        updatePlayerUi();
    }

    /**
     * On return from the stopped state, an expandable playlist is brought up to date from the
     * manager's stored status. EXPANDED triggers a new expand, SAVED a load with a one-day age
     * limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus playlistStatus = Audio570558_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFile(METADATA_MAX_TIME_MILLISECONDS * 1440L); // cache for one day
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the scroll position every time the screen leaves the foreground, so
     * restoreListPosition can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        // Cleared here and set again in onRetainCustomNonConfigurationInstance.
        retainedConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist, cancels the refresh task, unbinds the service, unregisters all
     * three receivers and drops cached views. audioService itself stays set until onDestroy.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio570558_PlaylistManager.isExpanding(Audio570558.this)) {
            // save the playlist unless expanding is in progress
            savePlaylistFile();
        }

        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }

        // Unbinding is also needed when only bindRequested is true, because the bindService
        // registration exists before onServiceConnected has run.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Setting titleView to null makes the next updatePlayerUi take the title from the service
        // again, and setTrackTitle looks the view up again.
        titleView = null;
        seekBar = null;
        // Also clears startProgressWhenReady, so a deferred animation does not start after the
        // screen returns.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // The running metadata task is cancelled and pendingItem cleared so nothing reopens the
        // dialog for this instance.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    private boolean retainedConfig;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // flag again.
        retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key that onCreate reads, so an in-progress fetch, the open info dialog, the
     * title and the refresh state all survive recreation.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only when a fetch is pending; onCreate treats the key being present as the
        // signal to restore the progress dialog.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean(SHOWINGTRACKINFO, showingTrackInfo);
        // The scroll offset is read live from the dialog's scroll view and saved only while the
        // dialog is showing. Otherwise onCreate reads the default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        // Restoring happens in onCreate; this override only calls through.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to expand the resource arrays into a full playlist and save it to
     * PLAYLIST_FILENAME. The empty playlist given to setCurrentPlaylist carries the id, modes and
     * activity class. The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and the
     * receiver reads the filled playlist back with getCurrentPlaylist.
     */
    private void expandPlaylist() {
        final Intent refreshIntent = new Intent("com.mivorio.dev872461.app1010509.Audio570558.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio570558_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio570558/playlist_1";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio570558_PlaylistManager.setCurrentPlaylist(builder.build());
        refreshIntent.putExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.FILES_RES_ID", R.array.Audio570558_track_files);
        refreshIntent.putExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio570558_track_titles);
        refreshIntent.putExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio570558_track_descriptions);
        refreshIntent.putExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio570558_track_types);
        refreshIntent.putExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // With this flag set the manager saves the file itself, which is why the PLAYLIST_EXPANDED
        // handler does not call savePlaylistFile.
        refreshIntent.putExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(refreshIntent);
        // If the menu is not built yet, this only sets startProgressWhenReady and the animation
        // starts in onCreateOptionsMenu.
        startRefreshAnimation();
    }

    private boolean pendingAutoPlay;
    /**
     * Index of the track to play on launch, taken from the AutoPlayTrack extra; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Attaches the playlist to the list (creating the adapter the first time), restores the scroll
     * position, then starts a requested auto-play track once both playlist and service exist.
     * Example: AutoPlayTrack 3 while the service is playing another playlist is neither stopped
     * nor paused, so nothing plays, yet the request is still cleared.
     */
    private void bindPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The activity serves as context, item click listener and context menu listener for
            // the adapter.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio570558));
        } else {
            final AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(playlist);
            }
        }

        // Runs after every adapter change, so a loaded or expanded playlist opens at the saved
        // position instead of the top.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isServicePlaylist = playlist.isSamePlaylist(servicePlaylist);
                // Plays only when the service is idle, or paused on another playlist. A track
                // already playing, or paused in this playlist, is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isServicePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    @Override
    public final void onTrackClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row already removed, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the track as current in the activity's playlist, then hands the whole playlist to the
     * service and sends the play action with the index. Without a connected service only the index
     * changes; nothing is sent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter rather than from the playlist; a missing item stops
        // the play request.
        final AudioItem item = (audioListAdapter != null) ? audioListAdapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // Playback starts at 0 ms and the service's auto-play flag is turned off before the
            // play intent goes out.
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev872461.app1010509.extra.TRACK_INDEX", position);
            startService(intent);
            // Setting titleView to null makes updatePlayerUi reload the title from the service
            // instead of keeping the old one.
            titleView = null;
            // If the binding was lost, binding again with the play intent lets onServiceConnected
            // refresh the UI. Otherwise the UI is refreshed right away.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the playlist, the indicator icon and preferences, then
     * shows the optional message. commit writes synchronously, so getRepeatMode reads the new
     * value at once.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        // A null or empty message, as from the options-menu items, shows no toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies a shuffle mode to both the activity's and the service's playlist, updates the icon,
     * stores the choice and shows the optional message. Choosing SHUFFLE shuffles the activity's
     * playlist again each time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is shuffled only when hasSameOrder reports an order
                // different from the activity's playlist, which has already been shuffled above.
                final boolean isCurrentPlaylist = playlist != null && servicePlaylist.hasSameOrder(playlist);
                if (!isCurrentPlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        final SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Preferences come first. loadRepeatMode returns null only when the preferences object is
     * null, so the stored value, or OFF if nothing was stored, normally beats the playlist's and
     * the service's modes.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: stored preference, then playlist, then service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        final SharedPreferences prefs = getAudioPrefs();
        // valueOf throws IllegalArgumentException when the stored name matches no RepeatMode
        // constant.
        return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        final SharedPreferences prefs = getAudioPrefs();
        // Like loadRepeatMode, a stored name that is not a ShuffleMode constant throws
        // IllegalArgumentException.
        return (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Reads listIndex from this activity's own preferences (getPreferences), defaulting to 0, the
     * top of the list.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, along with the playlist's playback state name and
     * current index. NO_POSITION, for an empty list or when no row is fully visible, is stored as
     * 0.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the options menu and keeps the refresh item only when needRefreshAction is set. A
     * refresh animation requested before the menu existed starts now that the item is available.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // refreshMenuItem stays null whenever the refresh item was removed, so
        // startRefreshAnimation then only sets the deferred flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, marks the current shuffle and repeat choices in their submenus as
     * checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" item.
                final int checkedItem = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem item = subMenu.findItem(checkedItem);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // Starts at "off", so a RepeatMode not listed in the switch also checks "off".
                int checkedItem = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        checkedItem = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItem = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem item = subMenu.findItem(checkedItem);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu; any item not marked handled also goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        final int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                // Scrolls so the current track sits at the top (offset 0). An index of -1 means no
                // current track and shows a toast instead.
                if (playlist != null && playlist.getCurrentIndex() != -1) layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                else Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                // Repeat items act only when a playlist exists; otherwise they fall through to the
                // base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.refresh: {
                // The scroll position is saved before expanding, so bindPlaylistAdapter can return
                // to it when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
            } break;
            // Share text prefers the service's now-playing text, followed by the uri for a remote
            // item. Otherwise it uses the current playlist item, and finally the app label, so the
            // text is never empty.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no-track placeholder is not shared as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getItemText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppLabel(this, appLabelId));
                }
                final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
            } break;
            case R.id.stop:
                if (audioService != null) {
                    // The stop command goes to the service as an intent rather than a direct call.
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when a service is connected, a playlist exists and both describe the same
     * playlist. Receivers, the seek bar and the prev/next buttons use it to decide whether the
     * player UI belongs to this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Builds the long-press menu for one row. The group id encodes the action (6 info, 1 ringtone,
     * 2 notification, 3 alarm, 4 share) and the item id carries the row position, which
     * onContextItemSelected reads back. An invalid position leaves the menu empty.
     */
    @Override
    public final void onCreateTrackMenu(final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony, which hasTelephony reports.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // the item id is the track position set in onCreateTrackMenu
        final int position = item.getItemId();
        // A position of -1 is passed to the base class untouched.
        if (position != -1) {
            final int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    if (ringtoneEnabled) {
                        // Groups 1 to 3 run one chain: the write-settings grant (via the settings
                        // screen and onActivityResult), then the storage permission (via
                        // onRequestPermissionsResult), then setRingtoneOrSound.
                        if (canWriteSettings()) {
                            checkStoragePermission(REQUEST_STORAGE_PERMISSION, position);
                        } else {
                            requestWriteSettings(REQUEST_STORAGE_PERMISSION, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION, position);
                        } else {
                            requestWriteSettings(REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(REQUEST_STORAGE_PERMISSION_FOR_ALARM, position);
                        } else {
                            requestWriteSettings(REQUEST_STORAGE_PERMISSION_FOR_ALARM, position);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent share = null;
                        // The share text comes from getItemText; missing item and missing playlist
                        // each give their own error toast.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareText = getItemText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppUtils.getAppLabel(this, appLabelId));
                                }
                                share = new Intent(android.content.Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // pendingItem must be set before showDialog, because the progress
                            // dialog's onPrepareDialog starts the fetch for it.
                            pendingItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                case 11: // download and play when finished
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Downloading applies only to cacheable items that are not live streams;
                        // other items are silently ignored.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Separate request codes from IdGenerator keep each PendingIntent
                            // apart. PendingIntent.getService with flags 0 returns an existing
                            // PendingIntent with the same code and an equal intent without
                            // updating its extras, so a shared code could replay a stale track
                            // index.
                            int downloadIntentId = IdGenerator.next();

                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            // Play request for the cache service to use when the download ends. It
                            // carries the track index, player type 0, the playlist id, the
                            // manager's action prefix and the title.
                            final Intent audioServiceAutoResume = new Intent("com.mivorio.dev872461.app1010509.audio.action.PLAY", null, this, AudioService.class);
                            audioServiceAutoResume.putExtra("com.mivorio.dev872461.app1010509.extra.TRACK_INDEX", position);
                            audioServiceAutoResume.putExtra("com.mivorio.dev872461.app1010509.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                audioServiceAutoResume.putExtra("com.mivorio.dev872461.app1010509.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            audioServiceAutoResume.putExtra("com.mivorio.dev872461.app1010509.extra.PLAYLIST_MANAGER_PREFIX", Audio570558_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                audioServiceAutoResume.putExtra("com.mivorio.dev872461.app1010509.extra.TITLE", title);
                            }

                            // lets the audio service load the playlist before it looks up the track index
                            final Intent playlistLoadIntent = Audio570558_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            // The playlist load is wrapped separately, so the service can load
                            // PLAYLIST_FILENAME before it resolves TRACK_INDEX.
                            audioServiceAutoResume.putExtra(PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                            PendingIntent audioServiceIntent = PendingIntent.getService(this, downloadIntentId, audioServiceAutoResume, 0);

                            if (audioServiceIntent != null) {
                                // With a bound cache service the download starts directly;
                                // otherwise a DOWNLOAD intent carries the uri, the autoplay flag
                                // and the PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, audioServiceIntent);
                                } else {
                                    final Intent cacheIntent = new Intent("com.mivorio.dev872461.app1010509.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev872461.app1010509.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev872461.app1010509.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev872461.app1010509.extra.AUTOPLAY_INTENT", audioServiceIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
                case 12: // download without playing
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Same filter as the download-and-play case, but without an
                                // autoplay PendingIntent.
                                audioCacheService.download(audioItem.uri);
                            } else {
                                final Intent cacheIntent = new Intent("com.mivorio.dev872461.app1010509.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev872461.app1010509.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev872461.app1010509.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;
                case 13:
                {
                    // Canceling works only through a bound cache service; there is no intent
                    // fallback here.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
                case 14:
                {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
                case 15:
                {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
                case 16: // pause the current track
                    if (audioService != null && playlist != null) {
                        // Acts only when the row is the current track of the playlist the service
                        // holds; pausing any other row does nothing.
                        final boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17: // stop the current track
                    if (audioService != null && playlist != null) {
                        // Stops only when the row is the service's current track, checked the same
                        // way as for pause.
                        final boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 18: // reset the track
                    if (audioService != null && playlist != null) {
                        boolean playlistNeedsUpdate = false;
                        final boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        // For the current track the service seeks to 0 and the cache progress is
                        // reset. For any other track only the cached progress is reset, and only
                        // when the cache service is bound. The list is redrawn only if something
                        // changed.
                        if (isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            // update the cache if we have one
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            playlistNeedsUpdate = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                                playlistNeedsUpdate = true;
                            }
                        }
                        if (playlistNeedsUpdate) {
                            RecyclerView.Adapter audioListAdapter = recyclerView.getAdapter();
                            if (audioListAdapter != null) {
                                audioListAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // delete from cache
                {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Deletes directly through a bound cache service, otherwise through a
                            // DELETE intent with the uri.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                final Intent cacheIntent = new Intent("com.mivorio.dev872461.app1010509.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev872461.app1010509.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every listed group counts as handled, even when its checks prevented any action.
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Remembers the kind and position, then either acts at once when storage writing is already
     * granted or asks for the permission. The kind doubles as the request code, so
     * onRequestPermissionsResult can pick the sound type.
     */
    private void checkStoragePermission(int kind, int position) {
        pendingPermissionRequest = kind;
        pendingRequestCode = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android says an explanation is due, a dialog with a message comes first; OK
            // asks for the permission, while Cancel or Back clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the field rather than kind because the listener
                                        // runs later; both hold the same value unless another
                                        // request replaced it in between.
                                        ActivityCompat.requestPermissions(Audio570558.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingRequestCode = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingRequestCode = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, kind);
            }
        } else {
            // A kind outside the three constants does nothing, but the pending fields are still
            // cleared.
            switch (kind) {
                case REQUEST_STORAGE_PERMISSION:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_STORAGE_PERMISSION_FOR_ALARM:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingRequestCode = -1;
        }
    }

    /**
     * One click listener serves both OK and Cancel and tells them apart by `which`. Back or
     * touching outside goes to the cancel listener instead.
     */
    private void showPermissionDialog(final String text, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(text).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Maps the request code back to a sound type and uses the remembered position. An empty
     * grantResults array, which an interrupted request can give, counts as denied. The pending
     * state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STORAGE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRequestCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRequestCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_STORAGE_PERMISSION_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRequestCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }
        pendingPermissionRequest = -1;
        pendingRequestCode = -1;
    }

    /**
     * opens the system write-settings screen for this package. The result comes back to
     * onActivityResult as REQUEST_WRITE_SETTINGS, which then continues with checkStoragePermission
     */
    private void requestWriteSettings(int kind, int position) {
        // Remembered so onActivityResult can continue the chain after the settings screen closes.
        pendingPermissionRequest = kind;
        pendingRequestCode = position;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI sends the settings screen straight to this app's
                                // own entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev872461.app1010509"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingRequestCode = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingRequestCode = -1;
                    }
                }
        );
    }

    /**
     * Before Android 6.0 (API 23) there is no per-app write-settings grant, so the check always
     * passes there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Called when a stream status lookup finishes, or at once with empty info. It clears the task
     * state, then on the handler's thread closes the progress dialog, fills the dialog fields and
     * shows the track-info dialog. Artist, album and year are always blanked for streams.
     */
    void onTrackInfoLoaded(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            // Posting also lets a synchronous call from onPrepareDialog remove the progress dialog
            // only after showDialog has finished showing it.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // Example: item title "Radio One" with song "Tune" gives "Radio One",
                            // two line separators, then "Tune"; an empty song title leaves only
                            // the item title.
                            trackInfoTitle = item.title + lineBreak + lineBreak + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Status 0 reads as offline and any other value as online. Then the
                        // current/unique listener counts, peak, maximum and bitrate follow, one
                        // per line.
                        trackInfoShoutcast = getString(info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online)
                                + lineBreak + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + lineBreak + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + lineBreak + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineBreak + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        //no artist, no shoutcast
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * False for a null url or for the stream remembered in lastBadHtml. Either way onPrepareDialog
     * skips the network lookup and shows empty info.
     */
    private boolean isNewTrackInfo(final String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Builds the two dialogs managed by id. The info dialog's inflated view is kept in
     * trackInfoView, so onPrepareDialog can fill it and onSaveInstanceState can read its scroll.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                final LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK and cancel both clear showingTrackInfo, so the dialog is not
                            // restored after recreation.
                            public void onClick(final DialogInterface dialog, final int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
            }
            break;
            case DIALOG_TRACK_INFO_PROGRESS: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Canceling while a task runs stops it and forgets the item. If no task is
                    // running, the dialog just closes.
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before every showing, including automatic restores after recreation. It fills the info
     * dialog from the saved fields, and for the progress dialog it starts the fetch, so a restored
     * progress dialog starts the lookup again.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Returns early, leaving the dialog contents untouched, when the dialog was
                // already dismissed.
                if (!showingTrackInfo) {
                    return;
                }

                if (trackInfoView != null) {
                    TextView trackInfoTitleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoTitleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            trackInfoTitleText.setText(trackInfoTitle);
                        } else {
                            // An empty or null title shows the no-title string instead of a blank
                            // line.
                            trackInfoTitleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View trackInfoArtistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView trackInfoArtistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section has a heading, a divider line and a text view; all
                    // three show together when the string is non-empty and are hidden (GONE)
                    // together otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (trackInfoArtistHeader != null) {
                            trackInfoArtistHeader.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoArtistLine != null) {
                            trackInfoArtistLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoArtistText != null) {
                            trackInfoArtistText.setText(trackInfoArtist);
                            trackInfoArtistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoArtistHeader != null) {
                            trackInfoArtistHeader.setVisibility(View.GONE);
                        }
                        if (trackInfoArtistLine != null) {
                            trackInfoArtistLine.setVisibility(View.GONE);
                        }
                        if (trackInfoArtistText != null) {
                            trackInfoArtistText.setVisibility(View.GONE);
                        }
                    }
                    View trackInfoAlbumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView trackInfoAlbumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (trackInfoAlbumHeader != null) {
                            trackInfoAlbumHeader.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoAlbumLine != null) {
                            trackInfoAlbumLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoAlbumText != null) {
                            trackInfoAlbumText.setText(trackInfoAlbum);
                            trackInfoAlbumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoAlbumHeader != null) {
                            trackInfoAlbumHeader.setVisibility(View.GONE);
                        }
                        if (trackInfoAlbumLine != null) {
                            trackInfoAlbumLine.setVisibility(View.GONE);
                        }
                        if (trackInfoAlbumText != null) {
                            trackInfoAlbumText.setVisibility(View.GONE);
                        }
                    }
                    View trackInfoYearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView trackInfoYearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (trackInfoYearHeader != null) {
                            trackInfoYearHeader.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoYearLine != null) {
                            trackInfoYearLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoYearText != null) {
                            trackInfoYearText.setText(trackInfoYear);
                            trackInfoYearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoYearHeader != null) {
                            trackInfoYearHeader.setVisibility(View.GONE);
                        }
                        if (trackInfoYearLine != null) {
                            trackInfoYearLine.setVisibility(View.GONE);
                        }
                        if (trackInfoYearText != null) {
                            trackInfoYearText.setVisibility(View.GONE);
                        }
                    }
                    View trackInfoShoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView trackInfoShoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (trackInfoShoutcastHeader != null) {
                            trackInfoShoutcastHeader.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoShoutcastLine != null) {
                            trackInfoShoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoShoutcastText != null) {
                            trackInfoShoutcastText.setText(trackInfoShoutcast);
                            trackInfoShoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoShoutcastHeader != null) {
                            trackInfoShoutcastHeader.setVisibility(View.GONE);
                        }
                        if (trackInfoShoutcastLine != null) {
                            trackInfoShoutcastLine.setVisibility(View.GONE);
                        }
                        if (trackInfoShoutcastText != null) {
                            trackInfoShoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View trackInfoDescriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                    View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView trackInfoDescriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (trackInfoDescriptionHeader != null) {
                            trackInfoDescriptionHeader.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoDescriptionLine != null) {
                            trackInfoDescriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoDescriptionText != null) {
                            trackInfoDescriptionText.setText(trackInfoDescription);
                            trackInfoDescriptionText.setVisibility(View.VISIBLE);

                            // The saved scroll is reapplied only when a description is shown. It
                            // is posted so it runs after the dialog has laid out its content.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (trackInfoDescriptionHeader != null) {
                            trackInfoDescriptionHeader.setVisibility(View.GONE);
                        }
                        if (trackInfoDescriptionLine != null) {
                            trackInfoDescriptionLine.setVisibility(View.GONE);
                        }
                        if (trackInfoDescriptionText != null) {
                            trackInfoDescriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
            case DIALOG_TRACK_INFO_PROGRESS: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams get a status lookup through ShoutcastInfoTask; all other items
                    // get a metadata lookup.
                    if (item.type.isLiveStream()) {
                        // stream
                        if (!isNewTrackInfo(item.uri)) {
                            onTrackInfoLoaded(item, ShoutcastInfo.empty());
                        } else {
                            pendingItem = item;
                            final ShoutcastInfoTask htmlTask = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
                                @Override
                                public void onResult(final ShoutcastInfo info) {
                                    // A null result marks the stream as bad, so the next request
                                    // for it skips the network, and the dialog still opens with
                                    // empty info.
                                    if (info != null) {
                                        // stream with valid status page
                                        onTrackInfoLoaded(item, info);
                                    } else {
                                        // remember the stream so its status page isn't requested again
                                        lastBadHtml = item.uri;
                                        onTrackInfoLoaded(item, ShoutcastInfo.empty());
                                    }
                                }
                            });
                            infoTask = htmlTask;
                            // The uri is the only argument, passed as a one-element array.
                            htmlTask.execute(new String[]{item.uri});
                        }
                    } else {
                        // file
                        pendingItem = item;
                        // the listener's callback is posted to handler
                        final MetadataTask.Listener observer = new MetadataTask.Listener() {
                            @Override
                            public void onResult(final String title, final String album, final String artist, final String year) {
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                            showingTrackInfo = true;
                                            trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                            // Artist, album and year are shown as returned; null
                                            // values hide their sections in onPrepareDialog.
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        // Assets are read through a file descriptor from the app's AssetManager;
                        // anything else is fetched by uri.
                        if (item.isAsset()) {
                            // file in the app's assets
                            final AssetMetadataTask assetTask = new AssetMetadataTask(observer);
                            infoTask = assetTask;
                            try {
                                String uri = item.uri;
                                // asset paths get the playlist folder as a prefix when it is
                                // non-empty: folder "audio" with uri "a.mp3" opens "audio/a.mp3".
                                // a fetch restored before the playlist has loaded has no folder
                                String assetFolder = playlist != null ? playlist.assetFolder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    uri = assetFolder + "/" + uri;
                                }
                                // openFd throws IOException when the asset is missing or cannot be
                                // opened as a descriptor. The catch below then shows the dialog
                                // with the item's own title and description.
                                AssetFileDescriptor fileDescriptor = getAssets().openFd(uri);
                                assetTask.execute(new AssetFileDescriptor[]{fileDescriptor});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            // remote file
                            final RemoteMetadataTask remoteTask = new RemoteMetadataTask(observer);
                            infoTask = remoteTask;
                            // Remote files are read from their uri by RemoteMetadataTask.
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, as when a restored progress dialog has nothing to
                    // fetch, the dialog is removed once showDialog has finished.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                }
            }
            break;
        }
    }

    /**
     * Only the write-settings screen is handled here. The decision uses canWriteSettings, not
     * resultCode, and the chain continues only when both pending fields are still set.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingRequestCode != -1) {
                        checkStoragePermission(pendingPermissionRequest, pendingRequestCode);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingRequestCode = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, typical of
     * devices with no phone radio, gives false.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks that external storage is mounted, the position is valid, the item is not a live
     * stream and, for ringtones only, that telephony exists. It then asks SetRingtoneService to
     * set the sound, passing the item, the asset folder and the type; each failed check shows its
     * own toast.
     */
    private void setRingtoneOrSound(final int selectedItem, final int kind) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(selectedItem)) {
                    audioItem = playlist.getItem(selectedItem);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(kind)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed without telephony; only
                        // TYPE_RINGTONE needs it.
                        if (hasTelephony() || kind != RingtoneManager.TYPE_RINGTONE) {
                            final Intent setRingtone = new Intent(this, SetRingtoneService.class);
                            setRingtone.putExtra("com.mivorio.dev872461.app1010509.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setRingtone.putExtra("com.mivorio.dev872461.app1010509.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                            setRingtone.putExtra("com.mivorio.dev872461.app1010509.SetRingtoneService.RINGTONE_TYPE", kind);
                            startService(setRingtone);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(kind)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns a RingtoneManager type into its display name for toasts. Any value besides the three
     * types throws IllegalArgumentException; the callers pass only those three.
     */
    private String getRingtoneTypeName(int kind) {
        switch (kind) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + kind);
        }
    }

    private static boolean isExternalStorageMounted() {
        // True only for MEDIA_MOUNTED; read-only or removed storage gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds share text. Example: title "Song", artist "Ann", album "Live" gives "Song (Ann,
     * Live)"; for a remote item a space and the uri follow. Without a title the uri alone is used,
     * and the result is always wrapped in the listening_to string.
     */
    private String getItemText(AudioItem audioItem) {
        String shareText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses appear only when at least one of artist, album or year is non-empty;
                // items are joined with ", " in that order, skipping empty ones.
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                shareText = title;
            } else {
                String filename = audioItem.uri;
                if (filename != null && filename.length() > 0) {
                    shareText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, shareText);
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop go to the service as
     * intents. Prev and next move the service only when it is playing this playlist. Shuffle
     * toggles between its two modes, and repeat cycles through its three.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The activity's playlist is handed to the service before playing, so play
                    // always uses this list; it resumes from the playlist's current index, or 0
                    // without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    final int startIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev872461.app1010509.extra.TRACK_INDEX", startIndex);
                    intent.putExtra("com.mivorio.dev872461.app1010509.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is not playing this playlist, only the highlighted index moves
                // and the list is redrawn; nothing plays.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter audioListAdapter = recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        // A MANUAL reason is passed, unlike the automatic advance at the end of a
                        // track.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter audioListAdapter = recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets the flag that
     * onCreateOptionsMenu checks.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the flag, so a deferred start that has not run yet is dropped as well.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. Without a
     * service playing this playlist, everything resets to 0:00 and the no-track title, and the
     * list is redrawn.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisibility(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                showTimeDisplay();
                final RecyclerView.Adapter audioListAdapter = recyclerView.getAdapter();
                if (audioListAdapter != null) {
                    audioListAdapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                // The seek bar works in the service's millisecond units: its maximum is the
                // duration and its progress the position.
                seekBar.setMax(audioService.getDuration());
                // The service's title replaces the shown one only when the view was dropped,
                // nothing is shown yet, or the no-track placeholder is shown. An error or restored
                // text otherwise stays.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int pos = audioService.getCurrentPosition();
                // -1 from the service means no known position or duration, shown as 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                final int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // While playing, progressUpdater takes over one second later and keeps
                    // rescheduling itself.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    // Only user drags seek; progress set from code here or from broadcasts calls
                    // this with fromUser false.
                    if (fromUser) {
                        if (audioService != null) {
                            // Checked again when the event arrives, because the service may have
                            // switched playlists since the listener was set.
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });
            setPlayPauseVisibility(audioService.isPlaying());
        }
    }

    /**
     * Updates the position once a second and reschedules itself while the service plays. The chain
     * ends when playback stops or pauses, or when onStop has set seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Bundle key for statusText.
     */
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Last title passed to setTrackTitle, even when its view was missing. It is saved in the
     * bundle and compared with the no-track text to decide whether a new title may overwrite it.
     */
    private String statusText;

    /**
     * Asks the playlist manager to load PLAYLIST_FILENAME no older than maxStale ms. The answer is
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand the arrays instead.
     */
    private void loadPlaylistFile(final long maxStale) {
        final Intent loadPlaylist = new Intent("com.mivorio.dev872461.app1010509.Audio570558.PlaylistManager.action.LOAD", null, this, Audio570558_PlaylistManager.class);
        loadPlaylist.putExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadPlaylist.putExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.MAX_AGE_MILLISECS", maxStale);
        startService(loadPlaylist);
    }

    /**
     * Publishes this activity's playlist as the manager's current playlist, then sends SAVE. The
     * PLAYLIST_SAVED reply needs no handling.
     */
    private void savePlaylistFile() {
        final Intent savePlaylist = new Intent("com.mivorio.dev872461.app1010509.Audio570558.PlaylistManager.action.SAVE", null, this, Audio570558_PlaylistManager.class);
        savePlaylist.putExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio570558_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylist);
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only while playing and while the
     * service holds this playlist.
     */
    private void setPlayPauseVisibility(final boolean isPlaying) {
        final boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the primary color. SEQUENTIAL, and any
     * other value, resets the shuffle drawable with the secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        switch (shuffleMode) {
            case SHUFFLE:
                if (shuffleIcon != null) {
                    shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            case SEQUENTIAL:
            default:
                if (shuffleIcon != null) {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS uses the plain repeat drawable
     * with the primary tint, and OFF the plain one with the secondary tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        final ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        switch (repeatMode) {
            case OFF:
                if (repeatIcon != null) {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            case ONE_TRACK:
                if (repeatIcon != null) {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            case ALL_TRACKS:
                if (repeatIcon != null) {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            default:
                if (repeatIcon != null) {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
        }
    }

    /**
     * Creates one Toast on first use and afterwards only changes its text; null or empty messages
     * show nothing.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up on first use and then cached.
     */
    private void setTotalTime(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    private void setCurrentTime(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so the saved state and the
     * no-track checks still see the latest title.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(s);
        }
    }

    /**
     * Each tick flips the current-time text between visible and invisible. It runs while playback
     * is paused, and showTimeDisplay ends it.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;

    /**
     * Created with the activity, so posted work runs on the main thread; task callbacks post
     * dialog changes through it.
     */
    private final Handler handler = new Handler();

    /**
     * Stops blinking and makes the current time visible. It acts only after currentTimeView has
     * been looked up.
     */
    private void showTimeDisplay() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // true if the cache service knows the file and it exists on disk
    private boolean hasCachedFile(final String fileName) {
        // Null or empty names return false before any File is built; the file is resolved relative
        // to the cache service's getCachePath().
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(), fileName).exists();
    }

    // hands a freshly loaded playlist to the audio service, keeping the current track if it is in the new playlist
    private void setLoadedPlaylist(final Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // The callers have already set the playlist field to loadedPlaylist. If the
                // service holds some other playlist altogether, the method returns and leaves the
                // service alone.
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // the service's index is kept only while the new list's item there is the one
                    // being played. Otherwise the playing item is looked up in the new list, first as an
                    // item and then by uri. For example, if the playing track moved from index 2
                    // to index 5 in the reloaded list, index 5 becomes current. If it can't be
                    // found, the index stays -1 and the loaded list keeps its own current index
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(loadedPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied from the service, so the new list's row markers
                // show what is really playing.
                loadedPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service had no playlist or held this one; it then plays from the
            // new object with start position 0.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Links this activity to the running AudioService and reconciles the two playlists: an empty
     * service gets ours, a matching one replaces ours, and a different one is left alone. Then a
     * pending auto-play runs and the indicators are refreshed.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            // A track paused in this playlist makes the current-time text blink, as the Paused
            // broadcast does.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist takes this activity's playlist, with
                // auto-play turned off, so nothing starts by itself.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (isSamePlaylist) {
                        // Adopting the service's instance makes both sides share one object, so
                        // index and state changes made by the service show in the list.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        final AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Icons come from the stored preferences, which normally win over the service's own
            // modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the flag changes; audioService stays set, and onStart does not bind again while
            // bindRequested is still true.
            serviceBound = false;
        }
    };

    /**
     * The cache connection switches the cache service to CACHE_FILENAME and then merges
     * CACHE_FOLDER into it, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile(CACHE_FILENAME);
            audioCacheService.mergeFile(CACHE_FOLDER);
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            // Only the flag and the session reference are cleared; audioCacheService keeps the
            // last reference.
            cacheSession = null;
        }
    };

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev872461.app1010509.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev872461.app1010509.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Applies the playlist manager's results: adopts a loaded or expanded playlist, expands the
     * arrays when loading failed, and stops the refresh animation after an expand or an expand
     * error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // isSamePlaylist is computed before the playlist field is replaced, so it compares the
            // service with the old list; it is also true when the service has no playlist at all.
            if ("com.mivorio.dev872461.app1010509.Audio570558.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before the field changes, so the fallback in
                // getRepeatMode/getShuffleMode still sees the old playlist, and the new one
                // inherits them.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist receivedPlaylist = Audio570558_PlaylistManager.getCurrentPlaylist();
                if (receivedPlaylist != null) {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters: setLoadedPlaylist moves the current index onto the new list
                    // before bindPlaylistAdapter may auto-play from it.
                    setLoadedPlaylist(playlist);
                    bindPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A freshly loaded list is saved again at once; the expanded branch leaves
                    // saving to the manager.
                    savePlaylistFile();
                    if (isSamePlaylist) {
                        // When the service was on the old version of this playlist, it is switched
                        // to the new object even if setLoadedPlaylist returned early.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev872461.app1010509.Audio570558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a usable saved file the playlist is rebuilt from the resource arrays;
                // the result arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev872461.app1010509.Audio570558.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist receivedPlaylist = Audio570558_PlaylistManager.getCurrentPlaylist();
                if (receivedPlaylist != null) {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setLoadedPlaylist(playlist);
                    bindPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev872461.app1010509.Audio570558.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev872461.app1010509.Audio570558.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING needs action here, because it
                    // must end the refresh animation.
                    final PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
                    switch (statusEnum) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts in the player bar. Every broadcast is ignored unless the
     * service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isCurrentPlaylist = isPlayingCurrentPlaylist();
            if (!isCurrentPlaylist) {
                return;
            }

            if ("com.mivorio.dev872461.app1010509.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev872461.app1010509.extra.STATE");
                intent.getIntExtra("com.mivorio.dev872461.app1010509.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; a missing extra makes
                // valueOf throw NullPointerException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisibility(false);
                        showTimeDisplay();
                        // Leaves the no-track text in place, but blanks any other title once
                        // playback stops.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // The pause button is shown as soon as preparing starts, before audio
                        // plays.
                        setPlayPauseVisibility(true);
                        showTimeDisplay();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlayerUi();
                        setPlayPauseVisibility(true);
                        showTimeDisplay();
                        break;
                    case Paused:
                        setPlayPauseVisibility(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change, so its rows show the new state.
                final RecyclerView.Adapter audioListAdapter = recyclerView.getAdapter();
                if (audioListAdapter != null) {
                    audioListAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev872461.app1010509.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in milliseconds, the same unit as the seek bar, defaulting
                    // to 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev872461.app1010509.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev872461.app1010509.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev872461.app1010509.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string. A non-empty text arriving while the
                // service is stopped blanks the title, matching the Stopped case.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev872461.app1010509.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev872461.app1010509.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a missing message changes nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev872461.app1010509.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records with the files on disk and with
     * what the service is playing. doInBackground returns a Boolean, and onPostExecute redraws the
     * list only when it is true. The activity field must be set before execute, since it is used
     * without a null check.
     */
    final class RefreshTask extends AsyncTask<Object, Object, Object> {
        Audio570558 activity;

        @Override
        protected final void onPostExecute(final Object changedObj) {
            // A cancelled task, as after onStop, leaves the list alone.
            if (isCancelled()) {
                return;
            }
            boolean changed = (Boolean) changedObj;

            if (!changed || activity.recyclerView == null) {
                return;
            }

            final RecyclerView.Adapter audioListAdapter = activity.recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs only with both a playlist and a bound cache service. With a service connected
            // it also updates play-state statuses; without one it only matches records to files.
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current item, and the isCurrentPlaylist guard keeps it from matching.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled before each item, so cancel(true) from onStop
                    // ends it between items.
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        boolean isCurrentItem = audioItem.isSameTrack(currentItem);
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                // A record marked downloaded whose file is gone, or whose cache is
                                // disabled, is marked not cached.
                                if (!(cacheEnabled && activity.hasCachedFile(cacheItem.fileName))) {
                                    activity.audioCacheService.setCached(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                    activity.audioCacheService.setCached(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState currentState = cacheItem.state;
                            // With auto-download on, a QUEUED cacheable, non-live item is started;
                            // otherwise a PLAYING or STREAMING marker on any item other than the
                            // service's current one becomes STOPPED.
                            if (autoDownload && currentState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(audioItem.uri);
                                }
                            } else if ((currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrentItem)) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item is marked STREAMING or PLAYING while the service plays,
                        // and PAUSED while it is paused; a stopped service leaves it as it is.
                        if (isCurrentPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only file consistency is checked. Consistent records are
                    // skipped with continue, so changed becomes true only when a record was
                    // updated.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setCached(uri, false);
                            } else {
                                // A record that is neither flagged nor in the DOWNLOADED state
                                // needs no change.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                    activity.audioCacheService.setCached(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }
    }
}
