/*
 * Runs an audio playlist screen: a RecyclerView lists the tracks, a control bar drives a bound
 * AudioService, and local broadcasts from that service, from a playlist manager service and from
 * SetRingtoneService update what is shown. Playlists are either built at once from resource arrays
 * or, when expandable, obtained from the manager, which loads a saved JSON file or expands the
 * arrays and answers with a broadcast that replaces the playlist field. The activity and the
 * services exchange playlists through shared objects: the manager's static current playlist and
 * the service's own playlist, which onServiceConnected and syncServicePlaylist reconcile with the
 * local one. A per-track context menu offers track info, sharing, downloads and setting the track
 * as ringtone, notification or alarm sound, the last three after a write-settings grant and a
 * storage permission. Repeat and shuffle modes persist in shared preferences and are reapplied to
 * each new playlist.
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
 * Activity that owns the list, the control bar and the dialogs; it is its own click listener for
 * the controls and receives row clicks and context-menu creation from AudioListAdapter.
 */
public class Audio570562 extends MivorioActivity
    implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

  private static boolean showPlaylist = true;
  /**
   * Shared by every instance of the class; isParentReachable asks it, with a fixed key, whether
   * the parent screen can be reached.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  /**
   * Bundle key for the track whose info lookup was still running; its presence on restore counts
   * as a pending dialog and forces the expandable playlist to reload.
   */
  static private final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
  /**
   * Bundle key for the last live-stream URI whose info lookup returned nothing, so a recreated
   * screen still skips that stream.
   */
  static private final String LAST_BAD_HTML_KEY = "LastBad7Html";

  static private final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  static private final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
  static private final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
  static private final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
  static private final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
  static private final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
  static private final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
  static private final String TRACK_INFO_SCROLL_KEY = "TrackInfoScrollY";
  static private final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
  static private final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
  static private final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";

  static private final String STATUS_TEXT_KEY = "StatusText";

  static private final String REPEAT_MODE_KEY = "REPEAT_MODE";
  static private final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

  /**
   * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog
   * switch on them.
   */
  private static final int GET_TRACK_INFO_DIALOG = 3;
  private static final int TRACK_INFO_DIALOG = 2;

  /**
   * Request code for the system write-settings screen, matched in onActivityResult; it differs
   * from the group codes 1 to 3 that serve as runtime permission request codes.
   */
  static private final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

  // Context menu groups; the sound groups double as permission request codes.
  static final int Ringtone_GROUP = 1;
  static final int Notification_GROUP = 2;
  static final int Alarm_GROUP = 3;
  static final int Share_GROUP = 4;
  static final int TrackInfo_GROUP = 6;

  /**
   * Last swatch color from onToolbarSwatchReady, painted as the control bar background.
   */
  private int toolbarSwatchColor;
  /**
   * Text last written by setTrackTitle; saved across recreation and compared with the no_track
   * string to decide whether a title may be overwritten.
   */
  private String statusText;
  /**
   * Set by onServiceConnected and cleared only in onDestroy; onServiceDisconnected and onStop
   * leave it as it is, so a non-null value does not by itself prove a live binding.
   */
  private AudioService audioService;
  private Audio570562.AudioServiceReceiver audioServiceReceiver;
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  private Audio570562.SetRingtoneReceiver setRingtoneReceiver;
  private Audio570562.PlaylistManagerReceiver playlistManagerReceiver;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * Cancelled and cleared in onStop.
   */
  private Audio570562.CacheSyncTask cacheSyncTask;
  /**
   * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
   * and onSaveInstanceState reads its scroll offset.
   */
  private View trackInfoView;
  /**
   * Scroll offset and texts shown by the info dialog; they are saved in the bundle so a recreated
   * dialog shows the same content at the same position.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being looked up; set between the context-menu choice and the lookup result
   * or cancellation, and saved so a recreated screen knows a lookup was running.
   */
  AudioItem pendingTrackItem;
  /**
   * Lookup task in flight for the info dialog, held so cancelling the progress dialog or
   * destroying the activity can cancel it.
   */
  MetadataTask trackInfoTask;
  /**
   * Live-stream URI whose info lookup returned null; isNewHtml compares against it so the same
   * stream is not queried again.
   */
  volatile String lastBadHtml;
  /**
   * True when the track arrays describe a playlist that the manager must load or expand; it gates
   * the refresh menu item and the load, save and expand requests.
   */
  private boolean playlistExpandable;
  /**
   * When true, the first track is played once both the playlist and the service are ready; each
   * attempt clears it.
   */
  private boolean autoPlayPending;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh item of the options menu, null until the menu is built or when refresh is removed from
   * it; the refresh spinner expands its action view.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a spinner start requested before the menu existed; onCreateOptionsMenu starts the
   * spinner when it finds this set.
   */
  private boolean startProgressWhenReady;
  /**
   * Keeps the refresh item in the options menu; set for expandable playlists.
   */
  private boolean needRefreshAction;
  /**
   * True while the track info dialog is open; both of its dismissal paths clear it, and it is
   * saved so the dialog is filled again after recreation.
   */
  boolean showingTrackInfo;
  /**
   * The list shown on screen. It may be the very object the service plays, since
   * onServiceConnected adopts the service's copy when both are the same playlist.
   */
  private Playlist playlist;
  private AudioCacheControl cacheSession;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Resource id of the app label used in share texts; -1 means it has not been looked up yet.
   */
  int appLabelId = -1;
  /**
   * Context-menu group and track index carried through the permission dialogs and the system
   * screens; -1 in either means nothing is pending.
   */
  private int pendingPermissionRequest = -1;
  private int pendingPermissionValue = -1;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast reused by showToast.
   */
  private Toast toast = null;
  /**
   * Tints for the controls and text; applyToolbarColors replaces both values when the toolbar
   * theme resolves or a palette color arrives.
   */
  private int toolbarPrimaryColor = -536870913;
  private int toolbarSecondaryColor = -536870913;
  /**
   * Together with bindingInProgress this keeps onStart from binding twice and lets onStop unbind a
   * connection that was requested but has not yet connected.
   */
  private boolean serviceBound = false;
  private boolean bindingInProgress = false;
  private boolean ringtoneEnabled = true;
  private boolean notificationSoundEnabled = true;
  private boolean alarmSoundEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Visibility the blinker applies to the time label on its next tick.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity, so its posts run on the thread that built the activity, the one
   * that shows the dialogs.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation read in onCreate; -1 when no display was available.
   */
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, -1 when there is none; reset to
   * -1 once a start has been tried so a reconnect does not replay it.
   */
  private int autoPlayIndex = -1;

  /**
   * Receives the bound AudioService and reconciles its playlist with the one on screen before
   * applying any pending auto-play.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      // The binder hands the service over through its serviceRef; the steps below test
      // audioService for null rather than assume the reference yielded an object.
      audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
      serviceBound = true;

      // Redraws the controls now that the service can report position, duration and state.
      updateNowPlayingUi();
      isVerbose();

      // A paused track of this playlist resumes the blinking time display.
      if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlink();
      }

      // Both sides need a playlist; when the local one is not built yet, PlaylistManagerReceiver
      // hands it over later through syncServicePlaylist.
      if (playlist != null && audioService != null) {
        // Sync the service version of the playlist with the current one.
        Playlist servicePlaylist = audioService.getPlaylist();
        // A non-empty service playlist that is the same playlist wins: the activity adopts that
        // object so list and service share current index and state. A different non-empty one is
        // left playing untouched. An empty or missing one is replaced by the local playlist.
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            // Passes false; see isCacheSyncEnabled.
            audioService.setAutoPlay(isCacheSyncEnabled());
            isCacheSyncEnabled();
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(isCacheSyncEnabled());
        }
        isCacheSyncEnabled();

        // A launch index takes precedence over autoPlayPending; both are cleared after one start
        // so a later reconnection does not start the track again.
        if (autoPlayIndex >= 0) {
          playTrackAt(autoPlayIndex);
          autoPlayIndex = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrackAt(0);
          autoPlayPending = false;
        }
      }

      // Indicators are painted last, so repeat and shuffle follow the playlist just adopted or
      // handed over.
      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      // Only the flag changes; the audioService field keeps its last value.
      serviceBound = false;
    }
  };

  /**
   * Receives AudioCacheService; on connection it switches the service to a shared cache file and
   * merges in a file named after this screen.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
      cacheServiceBound = true;
      audioCacheService.switchFile("audio_cache.dat");
      audioCacheService.mergeFile("Audio570562_cache.dat");
      isCacheSyncEnabled();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      cacheServiceBound = false;
      // The cache session is dropped together with the connection.
      cacheSession = null;
      isCacheSyncEnabled();
    }
  };

  // Blinks the current time while playback is paused.
  private Blinker blinker = new Blinker(new Runnable() {
    @Override
    public final void run() {
      // setCurrentTime looks the label up lazily, so ticks before the first time update do
      // nothing.
      if (currentTimeView != null) {
        // Each tick flips the visibility. resetBlink forces it visible again.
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
   * Polls the service once a second. It reposts itself only while the service reports playing, so
   * a pause or stop ends the loop until updateNowPlayingUi posts it again.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          // -1 means the service has no position; SeekBar clamps the negative progress to its
          // minimum and the label shows 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(formatTime(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(this, 1000L);
          }
          // A missing seek bar, such as after onStop cleared the field, ends polling without a
          // repost.
          return;
        }
        isVerbose();
      }
    }
  };

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Parent screen class names come from a string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio570562_activity_title);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Obtained here because onStart registers the three receivers with it.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio570562_activity_title);

    // The control bar is inflated from a stub; NO_ID keeps whatever id the inflated root has in
    // its own layout instead of assigning a new one.
    ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
    if (musicStub != null) {
      musicStub.setLayoutResource(R.layout.music_controls);
      musicStub.setInflatedId(View.NO_ID);
      if (musicStub.inflate() == null) {
        musicStub.setVisibility(View.GONE);
      }
    }

    // The play and pause buttons are cached in fields because setPlayPauseVisible toggles them
    // often; the null checks keep any earlier lookup.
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

    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    ImageButton stopButton = (ImageButton) findViewById(R.id.stop);
    if (stopButton != null) stopButton.setOnClickListener(this);

    // The list view must exist in the layout: the calls below and several handlers use
    // recyclerView without a null check.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Looked up once; -1 marks it as not yet resolved.
    if (appLabelId == -1) {
      appLabelId = AppUtils.getAppLabelId(this);
    }

    // Becomes true when the saved state shows an open info dialog or an unfinished lookup; such a
    // restore reloads the expandable playlist with a max age of 0.
    boolean trackInfoPending;
    if (savedInstanceState != null) {
      trackInfoPending = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
      showingTrackInfo = trackInfoPending;
      lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);

      // A saved lookup item means the progress dialog was up, which also counts as pending.
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
      if (pendingTrackItem != null) {
        trackInfoPending = true;
      }

      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
      trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
      trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_KEY, 0);

      // Restoring the title keeps an error or track text across recreation until the service
      // reports again.
      statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      // Flags for the refresh spinner, the refresh item and the playlist kind, so the options menu
      // and the spinner match after recreation.
      startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
      needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
    } else {
      trackInfoPending = false;
    }

    Intent intent = getIntent();
    // A recreated screen does not play the requested track again.
    if (intent != null && savedInstanceState == null) {
      autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    // While the manager is loading or expanding, no second request is sent; its broadcast will
    // bring the playlist, and only the flags and the spinner are brought up to date here.
    if (!Audio570562_PlaylistManager.isLoadingOrExpanding(this)) {
      // Decided from the track type and file arrays; expandable playlists go through the manager,
      // others are built here at once.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio570562_track_types, R.array.Audio570562_track_files);
      // Expandable playlists come from the manager's saved file, at most one day old, and a
      // dialog that was showing forces a reload instead.
      if (playlistExpandable) {
        // Keeps the refresh item in the menu for this kind of playlist.
        needRefreshAction = true;

        // A max age of 0 forces the playlist to be reloaded.
        loadPlaylistFile(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
      } else {
        // Non-expandable tracks become a playlist straight from the four resource arrays; the id
        // is the one expandPlaylist gives the manager's skeleton.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio570562/playlist_2";
        Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
            R.array.Audio570562_track_files,
            R.array.Audio570562_track_titles,
            R.array.Audio570562_track_descriptions,
            R.array.Audio570562_track_types);
        resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        // Modes come from shared preferences first; see getRepeatMode and getPlaylistMode.
        resourceBuilder.shuffleMode = getPlaylistMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.activityClassName = getClass().getName();
        playlist = resourceBuilder.build();
        refreshPlaylistView();
      }
    } else {
      if (savedInstanceState == null) {
        // Only a fresh start recomputes the flags; a restore has already read them from the
        // bundle.
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio570562_track_types, R.array.Audio570562_track_files);
      }

      // Loading shows no spinner; only an expansion does.
      if (Audio570562_PlaylistManager.isExpanding(this)) {
        startRefreshSpinner();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // The default display gives the current rotation; a null display leaves -1.
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // -1 asks applyToolbarColors to take the primary color from the toolbar theme.
    applyToolbarColors(-1);
  }

  /**
   * Tints the control bar. A primaryColor of -1 reads the text color of the toolbar theme; any
   * other value is used as given. The secondary color is derived from the primary through the
   * theme, or equals it when the theme does not resolve. Transport buttons and texts get the
   * primary color; the shuffle and repeat buttons get the secondary one, which
   * updateShuffleIndicator and updateRepeatIndicator switch to primary when a mode is on.
   */
  private void applyToolbarColors(int primaryColor) {
    if (primaryColor == -1) {
      int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      // A theme id of 0 means the attribute did not resolve, and the previous primary color stays.
      if (toolbarThemeId != 0) {
        toolbarPrimaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
      }
    } else {
      toolbarPrimaryColor = primaryColor;
    }

    // Secondary starts equal to primary, so an unresolved theme leaves both the same.
    toolbarSecondaryColor = toolbarPrimaryColor;
    int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarThemeId != 0) {
      toolbarSecondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), toolbarPrimaryColor);
    }

    ImageView playButton = (ImageView) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(toolbarPrimaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseButton = (ImageView) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(toolbarPrimaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setTextColor(toolbarPrimaryColor);
    }
    TextView currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setTextColor(toolbarPrimaryColor);
    }

    ImageView prevButton = (ImageView) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setColorFilter(toolbarPrimaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextButton = (ImageView) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setColorFilter(toolbarPrimaryColor, PorterDuff.Mode.SRC_IN);
    }

    // Both indicators get the secondary tint here whatever the mode; updateModeIndicators gives an
    // active one the primary tint.
    ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setColorFilter(toolbarSecondaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setColorFilter(toolbarSecondaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null) {
      totalTimeView.setTextColor(toolbarPrimaryColor);
    }
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
    // -1 as swatchColor means no swatch: the background stays and only the text and icon colors
    // are reapplied from primaryColor.
    if (swatchColor != -1) {
      this.toolbarSwatchColor = swatchColor;

      LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(this.toolbarSwatchColor);
      }
    }
    applyToolbarColors(primaryColor);
  }

  /**
   * Lower-cased type name plus a fixed suffix, the same value on every call.
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  public void onStart() {
    super.onStart();

    // The player type preference is reread each time the screen becomes visible.
    playerType = PodcastPreferences.getPlayerType(this);

    // Binds unless already bound or binding. BIND_AUTO_CREATE creates the service when needed, and
    // the result arrives in audioConnection.
    if (!serviceBound && !bindingInProgress) {
      bindingInProgress = true;
      Intent intent = new Intent("com.mivorio.dev872461.app1010509.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev872461.app1010509.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only while its field is null; onStop unregisters it and nulls
    // the field, so each visible period holds one registration of each.
    if (audioServiceReceiver == null) {
      // Service events: state, now-playing text, position, track change and error;
      // AudioServiceReceiver ignores them unless this playlist is the one playing.
      IntentFilter filter = new IntentFilter("com.mivorio.dev872461.app1010509.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev872461.app1010509.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev872461.app1010509.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev872461.app1010509.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev872461.app1010509.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new Audio570562.AudioServiceReceiver();
      if (audioServiceReceiver != null)
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
    }

    // Register to receive broadcasts from SetRingtoneService.
    if (setRingtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev872461.app1010509.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.mivorio.dev872461.app1010509.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new Audio570562.SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
        broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
    }

    // Register to receive broadcasts from the PlaylistManager.
    if (playlistManagerReceiver == null) {
      // Manager results for a load, a missed load, a save, an expansion and an error;
      // PlaylistManagerReceiver handles them.
      IntentFilter managerFilter = new IntentFilter("com.mivorio.dev872461.app1010509.Audio570562.PlaylistManager.broadcast.PLAYLIST_LOADED");
      managerFilter.addAction("com.mivorio.dev872461.app1010509.Audio570562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      managerFilter.addAction("com.mivorio.dev872461.app1010509.Audio570562.PlaylistManager.broadcast.PLAYLIST_SAVED");
      managerFilter.addAction("com.mivorio.dev872461.app1010509.Audio570562.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      managerFilter.addAction("com.mivorio.dev872461.app1010509.Audio570562.PlaylistManager.broadcast.ERROR");
      managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
        broadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
    }

    // Draws the controls from whatever service reference is held; onServiceConnected draws them
    // again once the binding completes.
    updateNowPlayingUi();
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only expandable playlists depend on the manager, which may have finished work while the
    // screen was stopped.
    if (playlistExpandable) {
      AdManager.refresh();

      // Check to see what the PlaylistManager has done meanwhile.
      PlaylistStatus status = Audio570562_PlaylistManager.readStatus(this);
      // An expanded status starts a new expansion and returns, skipping the load; a saved status
      // loads the file if it is at most a day old. Any other status changes nothing.
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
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

  @Override
  public void onPause() {
    super.onPause();
    // The list scroll position is saved here and restored by refreshPlaylistView.
    saveListPosition();
    // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again when the
    // activity is being recreated.
    retainingInstance = false;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Loads the ad again into the same container when the base class signals a delayed load.
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onStop() {
    super.onStop();

    // Hands the playlist to the manager for saving, except while the manager is already saving or
    // expanding.
    if (playlistExpandable && !Audio570562_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylistState();
    }

    // A running cache sync is cancelled so it does not refresh the list after the screen has
    // stopped.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinds even when the connection never completed, since the bind request is already
    // registered with the system.
    if (serviceBound || bindingInProgress) {
      unbindService(audioConnection);
      serviceBound = false;
      bindingInProgress = false;
    }

    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Dropping the cached title view and seek bar makes the next updateNowPlayingUi look them up
    // again, and the null title view also lets it rewrite the title from the service.
    trackTitleView = null;
    seekBar = null;
    // Collapses the spinner and clears any recorded start request.
    stopRefreshSpinner();
  }

  @Override
  public void onDestroy() {
    // A lookup still running is cancelled and dropped together with the pending item and the
    // service reference.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;

    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being recreated for a configuration change; onPause clears the
    // mark.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The pending item is saved only while a lookup runs; onCreate treats its presence as an
    // unfinished info request.
    if (pendingTrackItem != null) {
      outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
    }
    outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);

    outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
    // The scroll offset is read from the dialog only while it is showing; otherwise no offset is
    // saved and onCreate restores 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(TRACK_INFO_SCROLL_KEY, trackInfoScrollY);
      }
    }

    // Info texts are saved even when no dialog is showing, so a restored dialog sees the same
    // values.
    outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
    outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
    outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
    outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
    outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
    outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
    outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
    outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);

    outState.putString(STATUS_TEXT_KEY, statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Asks the manager to rebuild the playlist from the resource arrays. An empty skeleton with the
   * id and current modes becomes the manager's current playlist before the service starts; the
   * intent carries the array ids and the file name and asks for a save afterwards.
   * PlaylistManagerReceiver stops the spinner started here on PLAYLIST_EXPANDED or on an
   * ERROR_EXPANDING status.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev872461.app1010509.Audio570562.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio570562_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.id = "Audio570562/playlist_2";
    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = getRepeatMode();
    builder.activityClassName = getClass().getName();
    Audio570562_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.FILES_RES_ID", R.array.Audio570562_track_files);
    intent.putExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio570562_track_titles);
    intent.putExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio570562_track_descriptions);
    intent.putExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio570562_track_types);
    intent.putExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.FILENAME", "Audio570562_playlist.json");
    intent.putExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshSpinner();
  }

  /**
   * Shows the current playlist, then tries any pending auto-play. The adapter is created once with
   * this activity as click and context-menu listener; later calls only swap its playlist. A start
   * happens only when the service is stopped, or paused on another playlist; playing anything
   * blocks it. For example, with autoPlayIndex 2 and the service paused on this playlist, nothing
   * plays and the index is still reset to -1.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio570562));
    } else {
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }

    // Restore list position on recreation or total refresh.
    restoreListPosition();

    if (playlist != null && audioService != null) {
      if (autoPlayIndex >= 0) {
        boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !playingPlaylist) {
          playTrackAt(autoPlayIndex);
        }
        autoPlayIndex = -1;
      } else {
        if (!autoPlayPending) {
          return;
        }
        boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !playingPlaylist) {
          playTrackAt(0);
        }
      }
      autoPlayPending = false;
    }
  }

  @Override
  public final void onTrackClick(int index) {
    // A negative index, such as RecyclerView.NO_POSITION, is ignored.
    if (index < 0) {
      return;
    }
    playTrackAt(index);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Selects a track and asks the service to play it. The playlist's current index is set first,
   * whether or not playback starts, so the list can mark the row. Playback needs an adapter item
   * at the index and a service reference; the service gets this playlist from position 0 without
   * auto-play, and the index travels as an extra on the play intent.
   */
  private void playTrackAt(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
    if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoPlay(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev872461.app1010509.extra.TRACK_INDEX", index);
      startService(intent);

      // Clearing the cached title view lets updateNowPlayingUi write the new track's title.
      trackTitleView = null;
      // Without a live binding the same play intent is used to bind again; onServiceConnected
      // redraws the controls when the service arrives.
      if (!serviceBound) {
        bindingInProgress = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updateNowPlayingUi();
    }
  }

  /**
   * Mode preferences live in a private file named for the audio screen; the list position uses
   * getPreferences instead.
   */
  private SharedPreferences getAudioPrefs() {
    return getSharedPreferences("com.mivorio.dev872461.app1010509.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Applies a repeat mode everywhere it is held: the service, the local playlist, the indicator
   * and the preferences. commit writes synchronously, so getRepeatMode reads the new mode at once.
   * A null or empty message shows no toast, as for menu choices.
   */
  private void applyRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    updateRepeatIndicator(mode);

    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(REPEAT_MODE_KEY, mode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Sets the shuffle mode on the local playlist and shuffles it when turning shuffle on; turning
   * it off keeps the current order.
   */
  private void applyPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    // Sync the shuffle mode with the service's playlist, whether or not it is playing.
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      // The service copy is reshuffled only when there is no local playlist or hasSameOrder
      // reports an order different from it; a copy already in the local order is left as it is,
      // keeping list and service in step.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
        servicePlaylist.shuffle();
      }
    }

    updateShuffleIndicator(shuffleMode);

    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Preference first, then the local playlist, then the service, then OFF. loadSavedRepeatMode
   * yields OFF when nothing is stored, so the fallbacks apply only when it returns null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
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

  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode shuffleMode = loadSavedPlaylistMode();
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

  /**
   * valueOf needs a stored name that matches a RepeatMode constant exactly; renaming a constant
   * makes an older saved value throw IllegalArgumentException.
   */
  private Playlist.RepeatMode loadSavedRepeatMode() {
    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      return Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
    }
    return null;
  }

  /**
   * Same rule as loadSavedRepeatMode, for ShuffleMode, with SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode loadSavedPlaylistMode() {
    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      return Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    return null;
  }

  /**
   * Scrolls to the index saved by saveListPosition, or to the top when none is saved.
   */
  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  /**
   * Saves the first fully visible row, 0 when no row is fully visible, together with the
   * playlist's playback state name and current index.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
          if (playlist != null) {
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

    // With sharing on, the share item is shown as an action when there is room and given its icon;
    // otherwise it is removed.
    if (shareMenuEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item exists only when needRefreshAction is set. Keeping a reference lets the
    // spinner expand it, and a spinner requested before the menu existed starts now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshSpinner();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // The base class's three-argument overload completes the menu.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entries matching the current modes each time the menu opens; any shuffle
    // mode other than SEQUENTIAL checks the on entry.
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null) {
        Playlist.ShuffleMode mode = getPlaylistMode();
        int id;
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          id = R.id.shuffle_mode_off;
        } else {
          id = R.id.shuffle_mode_on;
        }
        MenuItem checkedItem = submenu.findItem(id);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        int id;
        // Unknown repeat modes check the off entry, the same as OFF.
        switch (mode) {
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;

          case OFF:
          default:
            id = R.id.repeat_mode_off;
            break;
        }
        MenuItem checkedItem = submenu.findItem(id);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Shuffle choices, unmatched items and repeat choices without a playlist go on to the base
    // class; every other handled item returns true.
    boolean handled = true;

    switch (item.getItemId()) {
      case R.id.goto_current_track:
        // Brings the current track's row to the top of the list with no offset; -1 means no track
        // is current, and a toast says so.
        if (playlist != null && playlist.getCurrentIndex() != -1) layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
        else Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;

      case R.id.refresh:
        // Save the list index so it can be restored after rebuilding the list.
        saveListPosition();

        // Starts a full rebuild through the manager; the spinner runs until the expanded or error
        // broadcast.
        expandPlaylist();

        getEventName();
        getActivityTitleForAnalytics();
        break;

      case R.id.shuffle_mode_on:
        applyPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;

      case R.id.shuffle_mode_off:
        applyPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;

      case R.id.repeat_mode_single:
        // Repeat changes need a playlist; without one the item goes to the base class.
        if (playlist != null) {
          applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          handled = false;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          handled = false;
        }
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          applyRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          handled = false;
        }
        break;

      case R.id.share: {
        // Builds the share text. With a service track: its now-playing text unless that is the
        // no-track string, then the URI of a remote item. Without one: describeTrack of the local
        // current item. If nothing results, the app label is shared. For example, text Song and
        // remote URI u give the listening_to string formatted with Song, then a space and u.
        String message = "";
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            message = getString(R.string.listening_to, title);
          }

          AudioItem trackItem = audioService.getCurrentItem();
          if (trackItem != null && trackItem.isRemote()) {
            if (message.length() > 0) {
              message += " ";
            }
            message += trackItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          message = describeTrack(playlist.getCurrentItem());
        }
        if (message.length() == 0) {
          String name = AppUtils.getAppLabel(this, appLabelId);
          message = getString(R.string.listening_to, name);
        }

        // Any app that handles ACTION_SEND with plain text can receive the message.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(sendIntent);
        break;
      }

      case R.id.stop:
        // Stop goes to the service as a started-service intent, not a call on the bound object.
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;

      default:
        handled = false;
        break;
    }
    if (handled) {
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * True when the service's playlist is the same playlist as the local one; most UI updates driven
   * by the service depend on it.
   */
  private boolean isPlayingPlaylist() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Builds a track's context menu. Each entry carries the track index as its item id and the
   * action as its group, which onContextItemSelected decodes. A null item gets the generic header
   * and no info entry; the ringtone entry also needs a phone-capable device.
   */
  @Override
  public final void onCreateTrackMenu(ContextMenu menu, int index) {
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(TrackInfo_GROUP, index, Menu.NONE, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneEnabled && isPhoneCapable()) {
        menu.add(Ringtone_GROUP, index, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (notificationSoundEnabled) {
        menu.add(Notification_GROUP, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (alarmSoundEnabled) {
        menu.add(Alarm_GROUP, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }

      if (shareEnabled) {
        menu.add(Share_GROUP, index, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the track index; -1 goes straight to the base class.
    int index = item.getItemId();
    if (index != -1) {
      int group = item.getGroupId();
      switch (group) {
        case TrackInfo_GROUP:
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(index);
            if (trackItem != null) {
              pendingTrackItem = trackItem;
              showDialog(GET_TRACK_INFO_DIALOG);
            }
          }
          break;

        // Sound changes take two grants in turn: writing system settings first, then the storage
        // permission through checkWritePermission, which finally sets the sound.
        case Ringtone_GROUP:
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              checkWritePermission(Ringtone_GROUP, index);
            } else {
              requestWriteSettings(Ringtone_GROUP, index);
            }
          }
          break;

        case Notification_GROUP:
          if (notificationSoundEnabled) {
            if (canWriteSettings()) {
              checkWritePermission(Notification_GROUP, index);
            } else {
              requestWriteSettings(Notification_GROUP, index);
            }
          }
          break;

        case Alarm_GROUP:
          if (alarmSoundEnabled) {
            if (canWriteSettings()) {
              checkWritePermission(Alarm_GROUP, index);
            } else {
              requestWriteSettings(Alarm_GROUP, index);
            }
          }
          break;

        case Share_GROUP:
          if (shareEnabled) {
            Intent sendIntent = null;
            // The share text comes from describeTrack; a missing playlist or item shows an error
            // toast and nothing is sent.
            if (playlist != null) {
              AudioItem trackItem = playlist.getItem(index);
              if (trackItem != null) {
                String message = describeTrack(trackItem);
                if (message.length() == 0) {
                  String name = AppUtils.getAppLabel(this, appLabelId);
                  message = getString(R.string.listening_to, name);
                }
                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (sendIntent != null) {
              startActivity(sendIntent);
            }
          }
          break;

        case 11: { // Download the track and play it when ready.
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(index);
            // Only cacheable, non-live items can be downloaded.
            if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
              // Each PendingIntent gets a fresh request code from IdGenerator, since
              // PendingIntents with equal intents and equal request codes would resolve to the
              // same one.
              int requestCode = IdGenerator.next();
              Playlist downloadPlaylist = playlist;
              String title = trackItem.title;
              // The play intent the cache service fires when the download completes; it names the
              // track, player type, playlist id, manager prefix and title.
              Intent intent = new Intent("com.mivorio.dev872461.app1010509.audio.action.PLAY", null, this, AudioService.class);
              intent.putExtra("com.mivorio.dev872461.app1010509.extra.TRACK_INDEX", index);
              intent.putExtra("com.mivorio.dev872461.app1010509.extra.PLAYER_TYPE", 0);
              if (downloadPlaylist != null) {
                intent.putExtra("com.mivorio.dev872461.app1010509.extra.PLAYLIST_ID", downloadPlaylist.id);
              }
              intent.putExtra("com.mivorio.dev872461.app1010509.extra.PLAYLIST_MANAGER_PREFIX", Audio570562_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty()) {
                intent.putExtra("com.mivorio.dev872461.app1010509.extra.TITLE", title);
              }

              // A pending intent that loads the saved playlist file through the manager is
              // attached to the play intent.
              Intent loadIntent = Audio570562_PlaylistManager.createLoadIntent(this, "Audio570562_playlist.json");
              intent.putExtra("com.mivorio.dev872461.app1010509.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

              PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
              if (pendingIntent != null) {
                // A bound cache service starts the download directly; otherwise a DOWNLOAD intent
                // with the URI, the auto-play flag and the play intent starts it.
                if (audioCacheService != null) {
                  audioCacheService.startDownload(trackItem.uri, false, true, pendingIntent);
                } else {
                  Intent serviceIntent = new Intent("com.mivorio.dev872461.app1010509.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  serviceIntent.putExtra("com.mivorio.dev872461.app1010509.extra.FROM_URI", trackItem.uri);
                  serviceIntent.putExtra("com.mivorio.dev872461.app1010509.extra.AUTOPLAY", true);
                  serviceIntent.putExtra("com.mivorio.dev872461.app1010509.extra.AUTOPLAY_INTENT", pendingIntent);
                  startService(serviceIntent);
                }
                getEventName();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        }
        case 12: { // Download the track.
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(index);
            if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
              // Same two routes as above, but without auto-play.
              if (audioCacheService != null) {
                audioCacheService.download(trackItem.uri);
              } else {
                Intent serviceIntent = new Intent("com.mivorio.dev872461.app1010509.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("com.mivorio.dev872461.app1010509.extra.FROM_URI", trackItem.uri);
                serviceIntent.putExtra("com.mivorio.dev872461.app1010509.extra.AUTOPLAY", false);
                startService(serviceIntent);
              }
            }
          }
          break;
        }
        case 13: // Cancel the download.
          // Cancelling needs the bound cache service; there is no intent route here.
          if (playlist != null && audioCacheService != null) {
            AudioItem trackItem = playlist.getItem(index);
            if (trackItem != null) {
              audioCacheService.cancelDownload(trackItem.uri);
            }
          }
          break;

        // Entries 14 and 15 both play the track.
        case 14:  // Play track
          playTrackAt(index);
          getEventName();
          getActivityTitleForAnalytics();
          break;

        case 15:  // Play track
          playTrackAt(index);
          getEventName();
          getActivityTitleForAnalytics();
          break;

        case 16: // Pause
          // Pausing applies only when this playlist is playing and the chosen track is its current
          // one.
          if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
          break;

        case 17: // Stop
          if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
          break;

        case 18: // Seek to the start
          // Rewinds a track's saved progress. For the current track of the playing playlist the
          // service also seeks to 0; for any other track only the cache service's stored progress
          // is reset, and nothing happens without a bound cache service. The list is redrawn when
          // something changed.
          if (audioService != null && playlist != null) {
            boolean needsUpdate = false;
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
              audioService.startPosition = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getUri(index), 0);
              }
              needsUpdate = true;
            } else if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(index), 0);
              needsUpdate = true;
            }
            if (needsUpdate) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;

        case 19:  // Delete the downloaded file.
          // A bound cache service deletes the cached file directly; otherwise a DELETE intent
          // carries the URI.
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(index);
            if (trackItem != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteCache(trackItem.uri);
              } else {
                Intent serviceIntent = new Intent("com.mivorio.dev872461.app1010509.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("com.mivorio.dev872461.app1010509.extra.FROM_URI", trackItem.uri);
                startService(serviceIntent);
              }
            }
          }
          break;

        default:
          // Unknown groups go to the base class.
          return super.onContextItemSelected(item);
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Records the pending group and index, then makes sure storage permission is granted before
   * setting the sound. With permission the sound is set at once and the pending values cleared.
   * Without it, either a rationale dialog asks first or the system request starts directly; the
   * group doubles as the request code so onRequestPermissionsResult knows the sound type. For
   * example, group 3 with index 5 sets track 5 as the alarm sound.
   */
  private void checkWritePermission(int requestCode, int index) {
    pendingPermissionRequest = requestCode;
    pendingPermissionValue = index;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            // OK asks the system with the stored group as request code; cancel and any other
            // button clear the pending values.
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio570562.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermissionRequest = -1;
                pendingPermissionValue = -1;
                break;
            }
          }
        };
        // Dismissing the dialog without a button also clears them.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingPermissionValue = -1;
          }
        };
        showConfirmDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        // The onRequestPermissionsResult() callback clears the pending values.
      }
    } else {
      // Groups 1 to 3 map to the three RingtoneManager types; any other code sets nothing.
      switch (requestCode) {
        case Ringtone_GROUP:
          setAsSound(index, RingtoneManager.TYPE_RINGTONE);
          break;

        case Notification_GROUP:
          setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case Alarm_GROUP:
          setAsSound(index, RingtoneManager.TYPE_ALARM);
          break;

        default:
          break;
      }
      pendingPermissionRequest = -1;
      pendingPermissionValue = -1;
    }
  }

  /**
   * Both buttons share one click listener, which tells them apart by its which argument.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener)
        .create().show();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Groups 1 to 3 are the request codes used for the storage permission. A grant sets the stored
    // track as the matching sound; a denial sets nothing. The pending values are cleared after any
    // request code, including ones passed to the base class.
    switch (requestCode) {
      case Ringtone_GROUP: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionValue, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case Notification_GROUP: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionValue, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case Alarm_GROUP: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionValue, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingPermissionRequest = -1;
    pendingPermissionValue = -1;
  }

  /**
   * Asks the user to allow writing system settings. OK opens the system page for this package with
   * WRITE_SETTINGS_PERMISSION_REQUEST_CODE; onActivityResult then checks the grant and continues
   * with checkWritePermission using the stored group and index.
   */
  private void requestWriteSettings(int requestCode, int index) {
    pendingPermissionRequest = requestCode;
    pendingPermissionValue = index;
    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev872461.app1010509"));
            startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
            break;

          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingPermissionRequest = -1;
            pendingPermissionValue = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        pendingPermissionRequest = -1;
        pendingPermissionValue = -1;
      }
    };
    showConfirmDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
  }

  /**
   * Before API 23 writing system settings needs no runtime grant, so only newer releases ask
   * Settings.System.canWrite.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Finishes a live-stream lookup. Task and pending item are cleared at once; the dialog switch is
   * posted to the handler so it runs on the thread that owns the dialogs.
   */
  void onShoutcastInfoLoaded(final AudioItem trackItem, final ShoutcastInfo info) {
    trackInfoTask = null;
    pendingTrackItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          // The progress dialog is removed before the info is filled and shown, with the scroll
          // reset to the top.
          removeDialog(GET_TRACK_INFO_DIALOG);
          fillTrackInfo(trackItem, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG);
          isNewHtml(trackItem.uri);
        }
      });
    }
  }

  /**
   * True for a non-null URI that differs from the last stream whose lookup failed. For example,
   * with lastBadHtml u, the URI u gives false and v gives true.
   */
  private boolean isNewHtml(String uri) {
    return uri != null && !uri.equals(lastBadHtml);
  }

  /**
   * Creates the two managed dialogs. The info dialog inflates a new view and stores it in
   * trackInfoView for onPrepareDialog and onSaveInstanceState; OK and cancel both clear
   * showingTrackInfo, so the dialog is not reopened after recreation.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case TRACK_INFO_DIALOG:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;

      // The progress dialog is indeterminate. Cancelling it stops a running lookup and removes the
      // dialog so the next request builds a fresh one.
      case GET_TRACK_INFO_DIALOG: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;

        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);

              trackInfoTask = null;
              pendingTrackItem = null;

              removeDialog(GET_TRACK_INFO_DIALOG);
            }
          }
        });
        break;
      }

      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * Runs on every showDialog. The info dialog is filled from the stored fields; showing the
   * progress dialog is what starts the lookup for pendingTrackItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == TRACK_INFO_DIALOG) {
      // Needs both the flag and a view; the stored fields stay untouched either way.
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleTextView != null) {
          // An empty title shows the no-title text instead.
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            titleTextView.setText(trackInfoTitle);
          } else {
            titleTextView.setText(getString(R.string.track_has_no_title));
          }
        }
        // Each section has a heading, a divider and a text; all three are shown when the field has
        // text and set to GONE otherwise, so empty sections take no space.
        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeadingView != null) {
            artistHeadingView.setVisibility(View.VISIBLE);
          }
          if (artistLineView != null) {
            artistLineView.setVisibility(View.VISIBLE);
          }
          if (artistTextView != null) {
            artistTextView.setText(trackInfoArtist);
            artistTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeadingView != null) {
            artistHeadingView.setVisibility(View.GONE);
          }
          if (artistLineView != null) {
            artistLineView.setVisibility(View.GONE);
          }
          if (artistTextView != null) {
            artistTextView.setVisibility(View.GONE);
          }
        }
        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
        View albumLineView = trackInfoView.findViewById(R.id.album_line);
        TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeadingView != null) {
            albumHeadingView.setVisibility(View.VISIBLE);
          }
          if (albumLineView != null) {
            albumLineView.setVisibility(View.VISIBLE);
          }
          if (albumTextView != null) {
            albumTextView.setText(trackInfoAlbum);
            albumTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeadingView != null) {
            albumHeadingView.setVisibility(View.GONE);
          }
          if (albumLineView != null) {
            albumLineView.setVisibility(View.GONE);
          }
          if (albumTextView != null) {
            albumTextView.setVisibility(View.GONE);
          }
        }
        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
        View yearLineView = trackInfoView.findViewById(R.id.year_line);
        TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeadingView != null) {
            yearHeadingView.setVisibility(View.VISIBLE);
          }
          if (yearLineView != null) {
            yearLineView.setVisibility(View.VISIBLE);
          }
          if (yearTextView != null) {
            yearTextView.setText(trackInfoYear);
            yearTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeadingView != null) {
            yearHeadingView.setVisibility(View.GONE);
          }
          if (yearLineView != null) {
            yearLineView.setVisibility(View.GONE);
          }
          if (yearTextView != null) {
            yearTextView.setVisibility(View.GONE);
          }
        }
        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeadingView != null) {
            shoutcastHeadingView.setVisibility(View.VISIBLE);
          }
          if (shoutcastLineView != null) {
            shoutcastLineView.setVisibility(View.VISIBLE);
          }
          if (shoutcastTextView != null) {
            shoutcastTextView.setText(trackInfoShoutcast);
            shoutcastTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeadingView != null) {
            shoutcastHeadingView.setVisibility(View.GONE);
          }
          if (shoutcastLineView != null) {
            shoutcastLineView.setVisibility(View.GONE);
          }
          if (shoutcastTextView != null) {
            shoutcastTextView.setVisibility(View.GONE);
          }
        }
        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeadingView != null) {
            descriptionHeadingView.setVisibility(View.VISIBLE);
          }
          if (descriptionLineView != null) {
            descriptionLineView.setVisibility(View.VISIBLE);
          }
          if (descriptionTextView != null) {
            descriptionTextView.setText(trackInfoDescription);
            descriptionTextView.setVisibility(View.VISIBLE);

            // The saved offset is restored only when a description is shown, and the scroll is
            // posted so it runs after the new text is laid out; scrolling earlier would have no
            // content height to move into.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeadingView != null) {
            descriptionHeadingView.setVisibility(View.GONE);
          }
          if (descriptionLineView != null) {
            descriptionLineView.setVisibility(View.GONE);
          }
          if (descriptionTextView != null) {
            descriptionTextView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == GET_TRACK_INFO_DIALOG) {
      // Chooses the lookup for the pending track: a live stream asks for stream info unless its
      // URI failed before, an asset reads tags from the packaged file, and every other item reads
      // tags through its URI. A null item only closes the progress dialog.
      final AudioItem trackItem = pendingTrackItem;
      if (trackItem != null) {
        if (trackItem.type.isLiveStream()) {
          if (isNewHtml(trackItem.uri)) {
            pendingTrackItem = trackItem;
            // A null result records the URI as failed before the normal completion runs.
            ShoutcastInfoTask.Listener listener = new ShoutcastInfoTask.Listener() {
              @Override
              public void onResult(ShoutcastInfo info) {
                if (info == null) {
                  // Remember the stream so it is not queried again.
                  lastBadHtml = trackItem.uri;
                }
                onShoutcastInfoLoaded(trackItem, info);
              }
            };
            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
            trackInfoTask = shoutcastTask;
            // Runs the stream lookup on the URI; the return leaves the progress dialog up until
            // the listener finishes.
            shoutcastTask.execute(new String[]{trackItem.uri});
            return;
          }
          // A stream that failed before is not queried again; it opens the dialog with
          // ShoutcastInfo.empty(), which fillTrackInfo compares by identity and treats as no info.
          onShoutcastInfoLoaded(trackItem, ShoutcastInfo.empty());
          return;
        }

        pendingTrackItem = trackItem;
        // Shared by the asset and remote tag lookups. It clears the task state at once and posts
        // the dialog switch; title and description come from the playlist item, the tags from the
        // result.
        MetadataTask.Listener listener = new MetadataTask.Listener() {
          @Override
          public void onResult(final String title, final String album, final String artist, final String year) {
            trackInfoTask = null;
            pendingTrackItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public final void run() {
                  removeDialog(GET_TRACK_INFO_DIALOG);
                  trackInfoTitle = trackItem.title;
                  trackInfoArtist = artist;
                  trackInfoAlbum = album;
                  trackInfoYear = year;
                  // Tag lookups have no stream data, so that section is hidden.
                  trackInfoShoutcast = "";
                  trackInfoDescription = trackItem.description;
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(TRACK_INFO_DIALOG);
                }
              });
            }
          }
        };
        // Assets are opened by file descriptor; openFd throws for a missing asset and also for one
        // stored compressed in the package.
        if (trackItem.isAsset()) {
          AssetMetadataTask assetTask = new AssetMetadataTask(listener);
          trackInfoTask = assetTask;
          try {
            String fileName = trackItem.uri;
            String folderName = playlist != null ? playlist.assetFolder : null;
            // Folder "a" and file "b.mp3" give "a/b.mp3". A null or empty folder, or a playlist
            // still loading after a rotation, leaves the file name alone.
            String fullPath = folderName != null && !"".equals(folderName) ? folderName + "/" + fileName : fileName;
            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
            return;
          } catch (IOException e) {
            // On failure the dialog still opens, filled from the item alone.
            e.printStackTrace();
            trackInfoTask = null;
            pendingTrackItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public final void run() {
                  // Show what is known about the track without its tags.
                  removeDialog(GET_TRACK_INFO_DIALOG);
                  fillTrackInfo(trackItem, null);
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(TRACK_INFO_DIALOG);
                }
              });
            }
            return;
          }
        }
        // Every other item is read through its URI string.
        RemoteMetadataTask urlTask = new RemoteMetadataTask(listener);
        trackInfoTask = urlTask;
        urlTask.execute(new String[]{trackItem.uri});
        return;
      }
      // No pending item is left, so only the progress dialog is closed, posted like the other
      // dialog changes.
      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public final void run() {
            removeDialog(GET_TRACK_INFO_DIALOG);
          }
        });
      }
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Back from the system write-settings page. The result code is not used; the grant is checked
    // directly, and a grant continues to the storage permission with the stored group and index,
    // while a refusal clears them.
    if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
      if (canWriteSettings()) {
        if (pendingPermissionRequest != -1 && pendingPermissionValue != -1) {
          checkWritePermission(pendingPermissionRequest, pendingPermissionValue);
        }
      } else {
        pendingPermissionRequest = -1;
        pendingPermissionValue = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  private boolean isPhoneCapable() {
    TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A device without telephony reports PHONE_TYPE_NONE; a missing TelephonyManager counts as
    // phone-capable.
    return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Checks in order: mounted external storage, a playlist, a valid index, not a live stream, and a
   * phone for ringtones; the first failure shows a toast, naming the sound type where the text
   * needs it. Otherwise SetRingtoneService receives the item, the playlist's asset folder and the
   * RingtoneManager type.
   */
  private void setAsSound(int index, int type) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
          } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev872461.app1010509.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev872461.app1010509.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
            intent.putExtra("com.mivorio.dev872461.app1010509.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps a RingtoneManager type to its display name; types other than ringtone, notification and
   * alarm throw IllegalArgumentException.
   */
  private String getSoundTypeName(int type) {
    String name;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        name = getString(R.string.ringtone);
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        name = getString(R.string.notification_sound);
        break;

      case RingtoneManager.TYPE_ALARM:
        name = getString(R.string.alarm_sound);
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return name;
  }

  private static boolean isExternalStorageMounted() {
    // External storage counts only in the MEDIA_MOUNTED state; read-only and absent states fail.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Formats a track for sharing, wrapped in the listening_to string. A title with extras gives
   * title (album, artist, year) with absent parts left out, so album Blue and year 1999 give Song
   * (Blue, 1999). A remote item adds a space and its URI. An item without a title uses its URI
   * alone, and a null item gives an empty text.
   */
  private String describeTrack(AudioItem item) {
    String message = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        if (hasAlbum || hasArtist || hasYear) {
          message = title + " (";
          if (hasAlbum) {
            message += album;
            if (hasArtist) {
              message += ", " + artist;
            }
            if (hasYear) {
              message += ", " + year;
            }
          } else if (hasArtist) {
            message += artist;
            if (hasYear) {
              message += ", " + year;
            }
          } else if (hasYear) {
            message += year;
          }
          message += ")";
        } else {
          message = title;
        }
        if (item.isRemote()) {
          if (message.length() > 0) {
            message += " ";
          }
          message += item.uri;
        }
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          message = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, message);
  }

  /**
   * Handles the control bar. Play hands the local playlist to the service and sends the current
   * index; pause and stop send the service actions. Previous and next move the service when it
   * plays this playlist; otherwise they only move the local selection and redraw the list.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // Without a playlist the index sent is 0.
          int index = playlist != null ? playlist.getCurrentIndex() : 0;
          playIntent.putExtra("com.mivorio.dev872461.app1010509.extra.TRACK_INDEX", index);
          playIntent.putExtra("com.mivorio.dev872461.app1010509.extra.PLAYER_TYPE", 0);
          startService(playIntent);

          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        if (isPlayingPlaylist()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK, ALL_TRACKS
        // and back to OFF, each change with a toast.
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          applyPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          applyPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF:
            applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;

          case ONE_TRACK:
            applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;

          case ALL_TRACKS:
            applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;

          default:
            break;
        }
      }
    }
  }

  /**
   * Expands the refresh item's action view when the menu exists; otherwise records the request so
   * onCreateOptionsMenu starts it, and the flag survives recreation through the bundle.
   */
  private void startRefreshSpinner() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
      return;
    }
    startProgressWhenReady = true;
  }

  /**
   * Collapses the action view when there is one and drops any recorded start request.
   */
  private void stopRefreshSpinner() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Redraws the control bar. When the service plays this playlist, the seek bar is enabled and set
   * from duration and position, the title may be written, and the progress poll starts while
   * playing. Otherwise everything reads idle: a disabled bar, 0:00 labels, the no-track title, no
   * blinking and a redrawn list.
   */
  private void updateNowPlayingUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());

          // The title is rewritten only when the view is not cached, no text is stored, or the
          // text is the no-track string; an error or other text set by a broadcast stays.
          if (trackTitleView == null ||
              statusText == null ||
              statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int progress = audioService.getCurrentPosition();
          // -1 from the service means no position or duration, and the labels then show 0:00.
          if (progress != -1) {
            seekBar.setProgress(progress);
            setCurrentTime(TimeFormatter.format(progress));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }

          int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTime(TimeFormatter.format(duration));
          } else {
            setTotalTime("0:00");
          }

          if (audioService.isPlaying()) {
            // Starts the once-a-second poll; progressUpdater keeps itself going while playing.
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        // A user drag seeks the service only when it plays this playlist, but the time label
        // follows the drag either way. Each call installs a new listener that replaces the
        // previous one.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(formatTime(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {
          }
        });

        // The pause button shows while the service is playing; see setPlayPauseVisible.
        setPlayPauseVisible(audioService.isPlaying());
        return;
      }
      seekBar.setEnabled(false);
      seekBar.setProgress(0);

      setPlayPauseVisible(false);

      setCurrentTime("0:00");
      setTotalTime("0:00");

      setTrackTitle(getString(R.string.no_track));
      resetBlink();

      // The list is redrawn so its rows reflect the idle state.
      RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis.
   * PlaylistManagerReceiver installs the playlist on PLAYLIST_LOADED and starts an expansion on
   * PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylistFile(long maxAgeMillis) {
    Intent intent = new Intent("com.mivorio.dev872461.app1010509.Audio570562.PlaylistManager.action.LOAD", null, this, Audio570562_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.FILENAME", "Audio570562_playlist.json");
    intent.putExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Publishes the current playlist as the manager's current one before starting the save, since
   * the intent names only the file.
   */
  private void savePlaylistState() {
    Intent intent = new Intent("com.mivorio.dev872461.app1010509.Audio570562.PlaylistManager.action.SAVE", null, this, Audio570562_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.FILENAME", "Audio570562_playlist.json");
    Audio570562_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Pause shows and play hides only while playing this playlist; every other case shows play. For
   * example, a playlist from another screen playing still shows play here.
   */
  private void setPlayPauseVisible(boolean playing) {
    boolean showPause = playing && isPlayingPlaylist();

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
   * SHUFFLE only recolors the button with the primary tint and keeps its image; SEQUENTIAL and
   * other modes reset the image and use the secondary tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      switch (mode) {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(toolbarSecondaryColor, PorterDuff.Mode.SRC_IN);
          break;

        case SHUFFLE:
          shuffleButton.setColorFilter(toolbarPrimaryColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(toolbarSecondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * OFF and unknown modes show the plain repeat image in the secondary tint; ONE_TRACK shows the
   * single-repeat image and ALL_TRACKS the plain one, both ending in the primary tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      switch (mode) {
        case OFF:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(toolbarSecondaryColor, PorterDuff.Mode.SRC_IN);
          break;

        case ONE_TRACK:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatButton.setColorFilter(toolbarPrimaryColor, PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeatButton.setColorFilter(toolbarPrimaryColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(toolbarSecondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * A single Toast is reused, so quick repeated taps replace its text instead of queuing toasts;
   * empty messages show nothing.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Looks the label up on first use and keeps it; without the view the call does nothing.
   */
  private void setTotalTime(String string) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(string);
    }
  }

  private void setCurrentTime(String string) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(string);
    }
  }

  /**
   * Stores the text even when the view is absent, so the saved state and the no-track checks see
   * it.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Needs both the blinker and the time label. Stopping the blinker can leave the label invisible
   * mid-cycle, so it is forced visible afterwards.
   */
  private void resetBlink() {
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  // Whether the downloaded copy of a cached file is present.
  private boolean isCachedFileAvailable(String fileName) {
    // The file name is relative to the cache service's cache path; an unbound service or an empty
    // name counts as not available.
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getCachePath(), fileName).exists();
  }

  /**
   * Fills the info fields for a live stream. The empty info object, compared by identity, counts
   * as no info. With info, a non-empty song title is appended below the track title after a blank
   * line, and the stream section lists status, listeners, peak, maximum and bitrate. Tag fields
   * are always cleared, and the description comes from the item.
   */
  private void fillTrackInfo(AudioItem trackItem, ShoutcastInfo info) {
    if (info != null && info != ShoutcastInfo.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      if (info.getSongTitle().length() > 0) {
        trackInfoTitle = trackItem.title + lineSeparator + lineSeparator + info.getSongTitle();
      } else {
        trackInfoTitle = trackItem.title;
      }
      // A nonzero status reads as online, 0 as offline.
      trackInfoShoutcast = new StringBuilder()
          .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
          .append(lineSeparator)
          .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
          .append(lineSeparator)
          .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
          .append(lineSeparator)
          .append(getString(R.string.metadata_max_listeners, info.maxListeners))
          .append(lineSeparator)
          .append(getString(R.string.metadata_bitrate, info.bitrate))
          .toString();
    } else {
      trackInfoTitle = trackItem.title;
      trackInfoShoutcast = "";
    }
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = trackItem.description;
  }

  /**
   * Formats milliseconds through TimeFormatter, the same formatter updateNowPlayingUi uses.
   */
  private static String formatTime(int millis) {
    return TimeFormatter.format(millis);
  }

  /**
   * Zeroes the bar, looking it up again if onStop cleared the field, and resets the time label.
   */
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * Starts the blinking time display used while paused.
   */
  private void startBlink() {
    if (blinker != null) {
      blinker.start();
    }
  }

  // Hands the newly loaded playlist to the service, keeping the track it is on.
  private void syncServicePlaylist(Playlist newPlaylist) {
    // With no service playlist, the new one is handed over directly. When the service's playlist
    // isSameAs the local field, which the receivers have already set to the new playlist, only the
    // playback state is copied. When it is a different playlist altogether, the service keeps its
    // own and nothing is handed over. Otherwise the service's current track is first located in
    // the new playlist.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.validate();
        if (!servicePlaylist.isSameAs(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service's current index is trusted only when the new playlist's item there is
          // the one the service is playing. Otherwise the item is looked up in the new playlist, first by item
          // and then by URI. A miss leaves -1, and nothing is selected.
          int index = servicePlaylist.getCurrentIndex();
          // For example, if the service is at index 3 but the new list holds a different item
          // there and the playing item at 5, index becomes 5.
          if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The service's state is copied so the new list starts out showing play, pause or stop as
        // the service has it.
        newPlaylist.playbackState = audioService.getState();
      }
      // The service switches to the new object from position 0.
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Repaints both indicators from the current modes after a playlist change or a new binding.
   */
  private void updateModeIndicators() {
    updateShuffleIndicator(getPlaylistMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Constant true.
   */
  private static boolean isProgressTracking() {
    return true;
  }

  /**
   * Constant false.
   */
  private static boolean isVerbose() {
    return false;
  }

  /**
   * Constant true.
   */
  private static boolean isNowPlayingTextEnabled() {
    return true;
  }

  /**
   * Constant false, so every setAutoPlay call given this value receives false.
   */
  private static boolean isCacheSyncEnabled() {
    return false;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    // Type name reported to the base activity for analytics.
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    // The toolbar is on for this screen.
    return true;
  }

  /**
   * Overridden with an empty body, so the base class's version does not run.
   */
  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Listens for the ringtone service's success and error broadcasts; registered in onStart and
   * removed in onStop.
   */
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
   * Handles the playlist manager's results. Each success branch reads the repeat and shuffle modes
   * and decides playPlaylist before replacing the playlist field. Both depend on the old playlist,
   * since the mode getters fall back to it and isSamePlaylist compares against it.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev872461.app1010509.Audio570562.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Handing the playlist over is allowed only with a service that has no playlist or already
        // plays the same playlist as the one on screen before the load.
        boolean playPlaylist = true;
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          playPlaylist = false;
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        // The loaded playlist arrives through the manager's static field, not the intent.
        Playlist loadedPlaylist = Audio570562_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;

          // Keep the repeat and shuffle modes the user had before loading the playlist.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // The service sees the new playlist before refreshPlaylistView checks it for auto-play.
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIndicators();
          // A loaded playlist is saved back right away.
          savePlaylistState();

          if (playPlaylist) {
            // playPlaylist being true implies a service reference, checked when it was computed.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          isProgressTracking();
          updateNowPlayingUi();
          isVerbose();
          // A paused track of this playlist resumes blinking.
          if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlink();
          }
          isCacheSyncEnabled();
        }
      } else if ("com.mivorio.dev872461.app1010509.Audio570562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved file, so an expansion rebuilds the playlist from the resource arrays.
        expandPlaylist();
      } else if ("com.mivorio.dev872461.app1010509.Audio570562.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean playPlaylist = true;
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          playPlaylist = false;
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist updatedPlaylist = Audio570562_PlaylistManager.getCurrentPlaylist();
        if (updatedPlaylist != null) {
          playlist = updatedPlaylist;

          // Keep the repeat and shuffle modes the user had before expanding the playlist.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIndicators();

          if (playPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          isCacheSyncEnabled();
        }
        // The spinner stops even when the manager had no playlist to give.
        stopRefreshSpinner();
      } else if ("com.mivorio.dev872461.app1010509.Audio570562.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev872461.app1010509.Audio570562.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.STATUS");
        if (status != null) {
          // valueOf needs the status extra to name a PlaylistStatus constant; only an expansion
          // error changes the screen, by stopping the spinner.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_SAVING:
              break;

            case ERROR_LOADING:
              break;

            case ERROR_EXPANDING:
              stopRefreshSpinner();
              break;

            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      isCacheSyncEnabled();
    }
  }

  /**
   * Applies the audio service's broadcasts to the control bar and the list.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Only modify the UI while playing this playlist.
      if (!isPlayingPlaylist()) {
        return;
      }

      if ("com.mivorio.dev872461.app1010509.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.dev872461.app1010509.extra.STATE");
        intent.getIntExtra("com.mivorio.dev872461.app1010509.extra.PLAYER_TYPE", 0);

        // The state extra must name a PlaybackState constant; a missing or unknown name throws.
        switch (AudioService.PlaybackState.valueOf(stateName)) {
          case Preparing:
            // Preparing already shows the pause button and a zeroed time, with the new track's
            // title.
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            setPlayPauseVisible(true);
            resetBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;

          case Stopped:
            // A stop zeroes the bar and blanks the title unless it already reads no-track.
            resetSeekBar();
            setPlayPauseVisible(false);
            resetBlink();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          case Playing:
            isProgressTracking();
            // A full redraw restarts the progress poll.
            updateNowPlayingUi();
            setPlayPauseVisible(true);
            resetBlink();
            break;

          case Paused:
            setPlayPauseVisible(false);
            startBlink();
            break;

          default:
            break;
        }

        // Rows are redrawn after every state change.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev872461.app1010509.broadcast.POSITION_CHANGED".equals(action)) {
        // Position changes move the bar and label only while the bar is attached.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev872461.app1010509.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(formatTime(position));
          return;
        }
        isVerbose();
      } else if ("com.mivorio.dev872461.app1010509.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        isNowPlayingTextEnabled();
        String trackText = intent.getStringExtra("com.mivorio.dev872461.app1010509.extra.NOW_PLAYING_TEXT");
        // A new text is shown, except that a stopped service blanks it unless the title already
        // reads no-track; an empty or missing text shows the no-track string.
        if (trackText != null && trackText.length() != 0) {
          if (audioService != null &&
              audioService.getState() == AudioService.PlaybackState.Stopped &&
              statusText != null &&
              !statusText.equals(getString(R.string.no_track))) {
            trackText = "";
          }
        } else {
          trackText = getString(R.string.no_track);
        }
        setTrackTitle(trackText);
      } else if ("com.mivorio.dev872461.app1010509.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev872461.app1010509.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.mivorio.dev872461.app1010509.extra.ERROR_MESSAGE");
        // Error text replaces the title and stays until the next state or text broadcast changes
        // it.
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  // Syncs the download cache states of the playlist's tracks with the player.
  final class CacheSyncTask extends AsyncTask {
    /**
     * Activity whose playlist and services the task reads; it must be set before execute, as every
     * step dereferences it.
     */
    Audio570562 activity;

    @Override
    protected final void onPostExecute(Object result) {
      // Boolean result from doInBackground; true means some cache state changed and the list must
      // be redrawn.
      Boolean needsRefresh = (Boolean) result;

      if (!isCancelled() && needsRefresh && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final Object doInBackground(Object[] parameters) {
      Playlist currentPlaylist = activity.playlist;
      boolean needsRefresh = false;
      if (currentPlaylist != null && activity.audioCacheService != null) {
        boolean useCachedFiles = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When another playlist plays, the empty item matches no row, so none counts as
          // selected.
          AudioItem selectedItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int size = activity.playlist.size();
          needsRefresh = false;
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isSelected = item.isSameTrack(selectedItem);

              if (activity.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.downloaded) {
                  // For example, a downloaded item whose file was deleted is marked uncached and
                  // the list refreshed.
                  if (!(useCachedFiles && activity.isCachedFileAvailable(cacheItem.fileName))) {
                    activity.audioCacheService.setCached(uri, false);
                    needsRefresh = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (useCachedFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.audioCacheService.setCached(uri, true);
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  needsRefresh = true;
                }

                CacheItem.CacheState state = cacheItem.state;
                // Queued items start only with auto-download on, and only when cacheable and not
                // live.
                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if (item.isCacheable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.download(item.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!isPlayingPlaylist || !isSelected)) {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  needsRefresh = true;
                }
              }

              // Sync the play state of the selected track.
              if (isPlayingPlaylist && isSelected) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                  }
                } else {
                  // A selected track that is neither playing nor paused keeps its state and does
                  // not trigger a refresh.
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                }
                needsRefresh = true;
              }
            }
          }
        } else {
          int size = activity.playlist.size();
          needsRefresh = false;
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (activity.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                // A downloaded item with caching on and its file present needs nothing.
                if (cacheItem.downloaded) {
                  if (useCachedFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setCached(uri, false);
                } else {
                  // Only records in the DOWNLOADED state need a change; all others are skipped.
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (useCachedFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.audioCacheService.setCached(uri, true);
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                needsRefresh = true;
              }
            }
          }
        }
      }
      return needsRefresh;
    }

    /**
     * AsyncTask calls onCancelled instead of onPostExecute after a cancel, and nothing is done
     * then.
     */
    @Override
    protected final void onCancelled() {
    }
  }
}
