/*
 * Shows a list of audio tracks with play, pause, stop, previous, next, shuffle and repeat
 * controls, and drives a separate AudioService through intents and direct calls once it is bound.
 * When the track resources need expanding, the playlist is loaded, expanded and saved by the
 * Audioplayer_1606995202_febce7413b_PlaylistManager service, which answers through local
 * broadcasts handled by PlaylistManagerReceiver; otherwise it is built directly from resource
 * arrays. onStart binds the player service and registers the receivers, and onStop unbinds and
 * unregisters them, so all service and broadcast work happens between those two calls.
 * Long-pressing a row opens a context menu for track info, which is fetched by background tasks
 * and shown in a dialog, and for ringtone, notification or alarm sounds, which go through a
 * permission flow that keeps its state in pendingRequest and pendingItemId.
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
 * Plays three listener roles: View.OnClickListener for the player buttons, handled in onClick, and
 * the adapter's item and context menu listeners, which deliver row taps to onTrackClick and long
 * presses to onCreateTrackMenu.
 */
public class Audioplayer_1606995202_febce7413b
        extends MivorioActivity
        implements View.OnClickListener,
    AudioListAdapter.ItemClickListener,
    AudioListAdapter.ContextMenuListener
{
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }


    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audioplayer_1606995202_febce7413b_activity_title);
    }


    @Override
    protected void setContentView()
    {
        // The layout must contain the recycler list, since onCreate uses it without a null check,
        // along with the music_controls stub, the seekbar and the contentAdLayout that the other
        // methods look up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    /**
     * Builds the screen in a fixed order: views and listeners first, then saved state, then the
     * playlist. The playlist comes last because refreshList needs the list and its layout manager
     * to exist, and loadPlaylist's max age depends on the restored dialog flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be fetched before onStart, which registers all three receivers with this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1606995202_febce7413b_activity_title);

        // The null check covers layouts that have no music_controls stub, in which case the
        // controls are simply absent and every later lookup of their ids returns null.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID makes the inflated root keep its own id. onToolbarSwatchReady finds
            // the controls under R.id.music_controls.
            viewStub.setInflatedId(View.NO_ID);
            View controls = viewStub.inflate();
            if (controls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Set the click listeners for the player buttons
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.stop);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout manager is kept in a field because restoreListPosition, saveListState and the
        // goto_current_track menu item scroll through it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the label has not been resolved yet. It is fetched once per instance and used
        // for the share text when a track offers nothing to describe.
        if (appLabelId == -1) {
            appLabelId = AppUtils.getAppLabelId(this);
        }

        // These locals shadow the fields of the same name; they only decide below whether the
        // cached playlist may be of any age.
        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;
        // Restores the state written by onSaveInstanceState. A stored pending item means a track
        // info fetch was running, and onPrepareDialog restarts it when the progress dialog is
        // shown again.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVE_SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(SAVE_LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(SAVE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(SAVE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVE_TRACK_INFO_SCROLL_Y, 0);
            // setTrackTitle both shows the text and writes it back to statusText, so the title
            // survives rotation even before the service reconnects.
            statusText = savedInstanceState.getString(SAVE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(SAVE_START_PROGRESS);
            needRefresh = savedInstanceState.getBoolean(SAVE_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(SAVE_PLAYLIST_IS_EXPANDABLE);
        }


        Intent intent = getIntent();
        // The intent extras are read only on a fresh start; on recreation the saved bundle is the
        // source, so the requested track does not play a second time.
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was requested. The index is used once, by refreshList or
            // onServiceConnected, whichever first has both a playlist and a bound service, and
            // not again by a recreated screen.
            autoPlayIndex = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        // Cleared on every creation, so of the two auto play paths only autoPlayIndex can start a
        // track from here.
        autoPlayFirst = false;


        // When the manager is idle this screen starts its own load or builds the playlist; when it
        // is busy, the broadcast it sends at the end will deliver the playlist instead.
        if (!Audioplayer_1606995202_febce7413b_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audioplayer_1606995202_febce7413b_track_types,
                    R.array.Audioplayer_1606995202_febce7413b_track_files
            );
            // An expandable playlist is fetched from the saved file. A max age of 0 is used while
            // the info dialog is showing or being fetched; otherwise a file up to 86,400,000 ms
            // old is accepted. needRefresh keeps the refresh item in the options menu.
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0 : TWENTY_FOUR_HOURS_MILLISECS);
            }
            else
            {
                // A fixed playlist is built on the spot from four parallel resource arrays.
                // Shuffle and repeat come from the saved preferences, so choices made on an
                // earlier visit are kept.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audioplayer_1606995202_febce7413b/playlist_3";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audioplayer_1606995202_febce7413b_track_files, R.array.Audioplayer_1606995202_febce7413b_track_titles, R.array.Audioplayer_1606995202_febce7413b_track_descriptions, R.array.Audioplayer_1606995202_febce7413b_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.activityClassName = this.getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        }
        else
        {
            // With saved state, the restored playlistExpandable value is kept. Only a fresh start
            // asks the resources again.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audioplayer_1606995202_febce7413b_track_types,
                        R.array.Audioplayer_1606995202_febce7413b_track_files
                );
                needRefresh = playlistExpandable;
            }
            // If an expansion is already under way the spinner is shown; startRefreshing defers it
            // until the options menu exists.
            if (Audioplayer_1606995202_febce7413b_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }


        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at start-up is kept in lastRotation.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's text colour; onToolbarSwatchReady may later repaint with
        // a swatch colour.
        applyColors(-1);
    }

    // -1 takes the colour from the toolbar theme
    private void applyColors(int color) {
        // If the theme attribute cannot be resolved, accentColor keeps its earlier value. Because
        // -1 is also the int value of opaque white, white cannot be passed as an explicit colour.
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else {
            accentColor = color;
        }
        // dimmedColor starts equal to accentColor and is replaced by the theme's secondary text
        // colour when the theme can be resolved.
        dimmedColor = accentColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            dimmedColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), accentColor);
        }

        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start dimmed here; updateShuffleIndicator and updateRepeatIndicator
        // switch them to the accent colour when a mode is active.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchBackgroundColor, int swatchTextColor) {
        // -1 means no background swatch, so the control bar keeps its layout background. The text
        // colour is still passed on, where -1 falls back to the theme colour.
        if (swatchBackgroundColor != -1) {
            swatchColor = swatchBackgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(swatchColor);
            }
        }
        applyColors(swatchTextColor);
    }


    private static boolean enabled = true;

    private static String getEventName() {
        // Lower-cases the activity type used for analytics, giving audio_event.
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Bundle keys for onSaveInstanceState and onCreate; both sides must use the same constants for
     * state to survive recreation.
     */
    public static final String SAVE_TRACK_INFO_TITLE = "TrackInfoTitle";
    public static final String SAVE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    public static final String SAVE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    public static final String SAVE_TRACK_INFO_YEAR = "TrackInfoYear";
    public static final String SAVE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    public static final String SAVE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    public static final String SAVE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    public static final String SAVE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    public static final String SAVE_LAST_BAD_HTML = "LastBad7Html";
    public static final String SAVE_GETTING_TRACK_INFO = "GettingTrackInfo";
    public static final String SAVE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    public static final String SAVE_STATUS_TEXT = "StatusText";
    public static final String SAVE_START_PROGRESS = "StartProgressWhenActionReady";
    public static final String SAVE_NEED_REFRESH = "NeedRefreshAction";

    /**
     * Intent extras read in onCreate: the track index to play on arrival, and a flag set when the
     * screen is opened from a notification.
     */
    public static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    public static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Last background colour received from onToolbarSwatchReady.
     */
    private int swatchColor;



    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The player type is read again on each start so a preference change takes effect when the
        // screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind the player service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev872461.app1010509.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev872461.app1010509.extra.PLAYER_TYPE", 0);
            bindService(
                    intent,
                    serviceConnection,
                    Context.BIND_AUTO_CREATE
            );
        }


        // Each receiver is registered once per start; onStop unregisters it and sets the field
        // back to null, which allows the next onStart to register again.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev872461.app1010509.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev872461.app1010509.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev872461.app1010509.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev872461.app1010509.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev872461.app1010509.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev872461.app1010509.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev872461.app1010509.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Listens for the manager's load, expand, save and error results. It must be registered
        // before a load or expand sent from onCreate or onRestart finishes, or the result
        // broadcast is missed.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev872461.app1010509.Audioplayer_1606995202_febce7413b.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev872461.app1010509.Audioplayer_1606995202_febce7413b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev872461.app1010509.Audioplayer_1606995202_febce7413b.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev872461.app1010509.Audioplayer_1606995202_febce7413b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev872461.app1010509.Audioplayer_1606995202_febce7413b.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Draws the controls from whatever service reference is held now; onServiceConnected calls
        // this again once the binding completes.
        updatePlaybackUi();
    }


    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is refreshed on return. The status the manager last recorded
        // decides the action: EXPANDED expands again from resources, and SAVED reloads the file,
        // accepting one up to twenty-four hours old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audioplayer_1606995202_febce7413b_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(TWENTY_FOUR_HOURS_MILLISECS);
            }
        }
    }


    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    @Override
    public void onPause()
    {
        super.onPause();

        // Persists the list scroll position and playback state on every pause, so
        // restoreListPosition can return to them later.
        saveListState();

        // Set true in onRetainCustomNonConfigurationInstance and cleared here.
        configChanging = false;
    }


    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }


    @Override
    public void onStop()
    {
        super.onStop();

        // Saves the expandable playlist unless the manager is already saving, so two saves are not
        // queued.
        if (playlistExpandable && !Audioplayer_1606995202_febce7413b_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        // Unbinds when bound or when a bind is still pending, because bindService has already
        // registered the connection in both cases. Both flags are cleared so onStart binds afresh.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up again on the next start; the seekBar
        // checks in the receiver and progress updater skip work until then.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh spinner and clears any deferred start request.
        stopRefreshing();
    }


    @Override
    public void onDestroy()
    {
        // Cancels a running metadata fetch so its callback does not try to show a dialog on a
        // finished screen. onSaveInstanceState normally runs before this and has already stored
        // pendingItem for a recreated screen.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the screen is being recreated for a configuration change; onPause clears the
        // flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is written only while a fetch is running; on restore, its absence reads
        // as null, which onCreate takes to mean no fetch.
        if (pendingItem != null) {
            savedInstanceState.putParcelable(SAVE_GETTING_TRACK_INFO, pendingItem);
        }
        savedInstanceState.putString(SAVE_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SAVE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing. Otherwise the key
        // is not written and onCreate reads the default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(SAVE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(SAVE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(SAVE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(SAVE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(SAVE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(SAVE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(SAVE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(SAVE_START_PROGRESS, startProgressWhenReady);
        savedInstanceState.putBoolean(SAVE_NEED_REFRESH, needRefresh);
        savedInstanceState.putBoolean(SAVE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(SAVE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private boolean configChanging;
    /**
     * True when the track resources must be expanded by the playlist manager instead of built
     * directly.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList or onServiceConnected plays the first track; onCreate clears it.
     */
    private boolean autoPlayFirst;

    /**
     * -1 means no pending request. refreshList and onServiceConnected each reset it after use.
     */
    private int autoPlayIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Options menu refresh item; null until the menu is created, and kept null when the refresh
     * item is removed.
     */
    private MenuItem refreshItem;


    /**
     * Hands the manager a playlist that carries id, load mode, shuffle and repeat settings but no
     * tracks, then asks it to expand the tracks from the four resource arrays and save the result
     * to the JSON file. The outcome arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and the
     * spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev872461.app1010509.Audioplayer_1606995202_febce7413b.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audioplayer_1606995202_febce7413b_PlaylistManager.class
        );
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audioplayer_1606995202_febce7413b/playlist_3";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = this.getClass().getName();
        // Must happen before startService, because the manager reads this static current playlist
        // when it handles the intent.
        Audioplayer_1606995202_febce7413b_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1606995202_febce7413b_track_files);
        intent.putExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1606995202_febce7413b_track_titles);
        intent.putExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1606995202_febce7413b_track_descriptions);
        intent.putExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1606995202_febce7413b_track_types);
        intent.putExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.FILENAME", "Audioplayer_1606995202_febce7413b_playlist.json");
        intent.putExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        startRefreshing();
    }


    /**
     * Attaches the playlist to the list and, when both a playlist and a service exist, plays the
     * requested track. Returns early if the list view does not exist yet.
     */
    private void refreshList()
    {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and afterwards only given the new playlist, so the list
        // keeps its adapter across reloads.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1606995202_febce7413b));
        }
        else {

            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the row saved in onPause before any auto play starts.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            boolean matchCurrentPlaylist;
            // A track is auto played only when the service is stopped, or paused on a different
            // playlist, so it never interrupts something already playing. For example, with
            // autoPlayIndex 3 and a stopped service, track 3 plays; the index is then reset to -1
            // in every case so it runs once.
            if (autoPlayIndex >= 0) {
                matchCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matchCurrentPlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            }
            else if (autoPlayFirst) {
                matchCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matchCurrentPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }


    // Takes over the current track of the service's playlist when it holds the same tracks
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new playlist nothing happens. When the service has no playlist
        // yet, it simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist existingPlaylist = audioService.getPlaylist();
            if (existingPlaylist != null) {
                Playlist.validate();

                // If the service already holds this screen's own playlist object, the index search
                // is skipped; only the state is copied and the new playlist handed over.
                if (!existingPlaylist.isSameAs(playlist)) {
                    // A different set of tracks means the service is busy with another playlist,
                    // which it keeps; nothing is handed over.
                    if (!existingPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's own index is used only while newPlaylist's item there is
                    // the one the service reports as current. Otherwise the current item is looked up in
                    // newPlaylist, first as an item and then by uri. The result is -1 when nothing
                    // is found or the service has no current item.
                    int currentTrack = existingPlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(
                            newPlaylist.getItem(currentTrack),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }
                    // A result of -1 fails isValidIndex, so the new playlist keeps whatever
                    // current index it had.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // Copying the service's state lets the list draw the current row as playing or
                // paused.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Tells the service to start the next track from the beginning instead of a stored
            // offset.
            audioService.startPosition = 0;
        }
    }


    /**
     * Turns broadcasts from the player service into UI updates. It is registered only between
     * onStart and onStop.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {

        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();
            AudioService.PlaybackState playbackState;

            // Broadcasts about a playlist other than this screen's are ignored entirely, including
            // errors.
            if (!isActivePlaylist()) {
                return;
            }

            if ("com.mivorio.dev872461.app1010509.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev872461.app1010509.extra.STATE");
                intent.getIntExtra("com.mivorio.dev872461.app1010509.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws
                // otherwise.
                playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Playing: {
                        // updatePlaybackUi also restarts the one-second progress updater while the
                        // service plays.
                        updatePlaybackUi();
                        setPlayPauseVisible(true);
                        // resetBlink stops the blinker and leaves the elapsed time visible. Only
                        // Paused keeps it blinking.
                        resetBlink();
                        break;
                    }
                    // The seek bar may have been cleared in onStop, so it is looked up again
                    // before being reset to the start.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        setPlayPauseVisible(false);
                        resetBlink();

                        // The title is blanked after a stop unless it already shows the no-track
                        // text, which is left in place.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Paused: {
                        // Paused shows the play button and starts the blinker, which toggles the
                        // elapsed time's visibility.
                        setPlayPauseVisible(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    // While preparing, the service's now-playing text replaces the title and the
                    // pause button is shown at once.
                    case Preparing: {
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
                    }
                    default:
                        break;
                }

                // Every state change redraws the rows, since the adapter marks the current track
                // by its state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev872461.app1010509.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped until updatePlaybackUi has looked up the seek bar.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev872461.app1010509.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev872461.app1010509.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev872461.app1010509.extra.NOW_PLAYING_TEXT");

                // Empty text falls back to the no-track string. When the service has stopped,
                // non-empty text is replaced by an empty string unless the title is already the
                // no-track text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev872461.app1010509.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.mivorio.dev872461.app1010509.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev872461.app1010509.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
        extends  BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {

        }
    }


    public class SetRingtoneReceiver
            extends  BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev872461.app1010509.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.mivorio.dev872461.app1010509.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }


    /**
     * Takes playlist manager results and moves the loaded or expanded playlist into this screen
     * and, when it matches, into the service.
     */
    public class PlaylistManagerReceiver
        extends  BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev872461.app1010509.Audioplayer_1606995202_febce7413b.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so the check compares the
                // service with the playlist shown until now. A service with no playlist counts as
                // a match.
                boolean servicePlaylistMatched = false;

                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        servicePlaylistMatched = true;
                    }
                }

                // The modes are read before the replacement, so saved preferences, or the old
                // playlist's modes when no preferences exist, override the modes stored in the
                // file.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audioplayer_1606995202_febce7413b_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // Order matters: the service's current track moves into the new playlist
                    // first, so refreshList and the indicators then show it.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the playlist back at once, so the file carries the current modes and
                    // track index.
                    savePlaylist();
                    if (servicePlaylistMatched) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();

                    // Restores the blinking time when the service was left paused on this
                    // playlist.
                    if (audioService != null && isActivePlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev872461.app1010509.Audioplayer_1606995202_febce7413b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports the playlist could not be loaded, it is rebuilt from
                // the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev872461.app1010509.Audioplayer_1606995202_febce7413b.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a load, but without saving, since expandPlaylist asked the
                // manager to save after expanding, and without a UI refresh.
                boolean servicePlaylistMatched = false;

                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        servicePlaylistMatched = true;
                    }
                }

                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audioplayer_1606995202_febce7413b_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (servicePlaylistMatched) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Ends the spinner started by expandPlaylist, whether or not a playlist came back.
                stopRefreshing();
            }
            else if ("com.mivorio.dev872461.app1010509.Audioplayer_1606995202_febce7413b.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.mivorio.dev872461.app1010509.Audioplayer_1606995202_febce7413b.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant when present. Only an
                // expansion error stops the spinner here.
                String errorStatus = intent.getStringExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(errorStatus);
                    switch (playlistStatus) {
                        case ERROR_LOADING: {

                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshing();
                            break;
                        }
                        case ERROR_SAVING: {

                            break;
                        }
                        default:
                            break;
                    }
                }
            }

        }
    }





    @Override
    public final void onTrackClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }


    /**
     * Starts a track by index. The playlist's current index is set first so the service receives
     * it already pointing at the track; nothing is sent if the row has no item or no service is
     * bound.
     */
    private void playTrack(int position) {
        AudioItem item;

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item is read from the adapter, so the index must be valid in the playlist the
        // adapter currently shows.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // Starting the service as well as binding it keeps it running after onStop unbinds, so
            // playback continues in the background. The track index travels in the intent.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev872461.app1010509.extra.TRACK_INDEX", position);

            startService(intent);

            // Clearing the cached title view forces updatePlaybackUi to take the title from the
            // service.
            titleViewReset();

            // If the bind has not completed, the play intent is also used to bind;
            // onServiceConnected then refreshes the UI.
            if (!serviceBound) {
                bindRequested = true;
                bindService(
                    intent,
                    serviceConnection,
                    Context.BIND_AUTO_CREATE
                );
            }
            else {
                updatePlaybackUi();
            }
        }
    }


    private void titleViewReset() {
        trackTitleView = null;
    }


    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect; bindRequested is
     * true from a bindService call until onStop.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private SharedPreferences getPrefs() {
        // A named preferences file holding the shuffle and repeat modes, unlike the
        // activity-scoped file used for the list position.
        return getSharedPreferences("com.mivorio.dev872461.app1010509.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service and the local playlist, updates the indicator, stores
     * it, and shows the message when one is given. The menu passes null, so it changes the mode
     * silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so getRepeatMode reads the new value right away.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist. SEQUENTIAL only
     * sets the mode field; SHUFFLE also reorders the tracks.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist audioServicePlaylist;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service holds the same playlist object it has just been shuffled above,
                // so hasSameOrder is true and it is not shuffled twice. A service playlist that
                // differs, or a missing local playlist, is shuffled on its own.
                if (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored preference wins. The playlist, the service and OFF are used only when the
     * preferences file cannot be opened, since a missing key already reads back as OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the stored preference first, defaulting to SEQUENTIAL when the
     * key is missing.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }


    private Playlist.RepeatMode getSavedRepeatMode() {
        String repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
        }
        // The stored text must name a RepeatMode constant, or valueOf throws.
        return prefs != null ? Playlist.RepeatMode.valueOf(repeatMode) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        String shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
        }
        return prefs != null ? Playlist.ShuffleMode.valueOf(shuffleMode) : null;
    }


    /**
     * Set when a spinner was requested before the options menu existed; onCreateOptionsMenu starts
     * it once the refresh item is available.
     */
    private boolean startProgressWhenReady;
    private boolean needRefresh;

    /**
     * Scrolls to the first row recorded by saveListState, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        // reposition list
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // Records the first fully visible row; NO_POSITION, as with an empty list, is stored
            // as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            // Save list position and player state
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, listIndex);
                    // The player state and current index are stored too; the index may be -1 when
                    // no track is selected.
                    if (playlist != null) {
                        editor.putString(PREF_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    /**
     * Keys in the activity-scoped preferences file written by saveListState.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is shown as an action with its own icon; when sharing is turned off it is
        // removed from the menu.
        if (showShareOption) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. A spinner requested before the
        // menu existed is started now that the item can be found.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int resId;
        MenuItem menuItem;

        // Checks the radio item matching the current mode in each submenu; for example, repeat
        // ONE_TRACK checks repeat_mode_single, and any mode not listed leaves repeat_mode_off
        // checked.
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                resId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = submenu.findItem(resId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                resId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK: {
                        resId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        resId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                menuItem = submenu.findItem(resId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean itemSelected;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Scrolls the current track to the top of the list, or shows a toast when no track
                // is selected.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                itemSelected = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle items return false, so the click is also passed to
                // super.onOptionsItemSelected.
                itemSelected = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemSelected = false;
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat items act only when a playlist exists; otherwise the click goes to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemSelected = true;
                }
                else {
                    itemSelected = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemSelected = true;
                }
                else {
                    itemSelected = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemSelected = true;
                }
                else {
                    itemSelected = false;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                itemSelected = true;
                break;
            }
            // Saves the scroll position first, so the list can return to it after the expanded
            // playlist arrives.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                itemSelected = true;
                break;
            }
            case R.id.share: {
                String shareText = "";
                String nowPlaying;
                AudioItem nowPlayingItem;
                // Prefers the service's now-playing text with the remote uri appended, giving
                // listening_to("Song") followed by a space and the uri. Without a loaded track,
                // the selected playlist item is described; if both give nothing, the app label is
                // used.
                if (audioService != null && audioService.hasTrack()) {
                    nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && ! nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += nowPlayingItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppLabel(this, appLabelId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(intent);

                itemSelected = true;
                break;
            }
            default: {
                itemSelected = false;
                break;
            }
        }
        return itemSelected || super.onOptionsItemSelected(item);
    }


    private boolean isActivePlaylist() {
        // True only when a service is bound and it plays a playlist with the same tracks as this
        // screen's; the receivers and button handlers check this before driving the service.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int listItemIndex)
    {
        // Each added item carries the row position as its item id and the action as its group id;
        // onContextItemSelected reads both back.
        if (playlist != null && playlist.isValidIndex(listItemIndex)) {
            AudioItem item = playlist.getItem(listItemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, listItemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with a phone radio.
            if (showRingtoneOption) {
                if (hasPhoneRadio()) {
                    menu.add(GROUP_RINGTONE, listItemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (showNotificationOption) {
                menu.add(GROUP_NOTIFICATION, listItemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(GROUP_ALARM, listItemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareContextOption) {
                menu.add(GROUP_SHARE, listItemIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids for context menu items. Ringtone, notification and alarm double as permission
     * request codes in requestSound and onRequestPermissionsResult, and must stay apart from
     * PERMISSION_REQUEST_CODE.
     */
    private final static int GROUP_TRACK_INFO = 6;
    private final static int GROUP_ALARM = 3;
    private final static int GROUP_NOTIFICATION = 2;
    private final static int GROUP_RINGTONE = 1;
    private final static int GROUP_SHARE = 4;
    /**
     * Further groups handled in onContextItemSelected when menu items carry them.
     */
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_AGAIN = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_PLAY_FROM_BEGINNING = 18;
    private static final int GROUP_DELETE_FROM_CACHE = 19;


    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        // The item id is the list position. -1 marks an item not added by onCreateTrackMenu,
        // which goes to super.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        switch (groupId) {
            // Storing the item and showing the progress dialog starts the fetch, which
            // onPrepareDialog launches.
            case GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        pendingItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case GROUP_RINGTONE: {
                if (showRingtoneOption) {
                    // On Android M and later, writing system sounds needs the WRITE_SETTINGS
                    // grant; without it the settings screen is offered first, and onActivityResult
                    // resumes the request.
                    if (canWriteSettings()) {
                        requestSound(GROUP_RINGTONE, position);
                        break;
                    }
                    requestWriteSettings(GROUP_RINGTONE, position);
                }
                break;
            }
            case GROUP_NOTIFICATION: {
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestSound(GROUP_NOTIFICATION, position);
                        break;
                    }
                    requestWriteSettings(GROUP_NOTIFICATION, position);
                }
                break;
            }
            case GROUP_ALARM: {
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestSound(GROUP_ALARM, position);
                        break;
                    }
                    requestWriteSettings(GROUP_ALARM, position);
                }
                break;
            }
            case GROUP_SHARE: {

                Intent intent = null;

                if (showShareContextOption) {

                    // The share text falls back to the app label when describeItem returns an
                    // empty string.
                    if (playlist != null) {
                        String shareText;
                        AudioItem shareItem = playlist.getItem(position);
                        if (shareItem != null) {
                            shareText = describeItem(shareItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppUtils.getAppLabel(this, appLabelId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case GROUP_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    // Only cacheable tracks that are not live streams can be downloaded.
                    if (item != null && item.isCacheable() && ! item.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, since
                        // PendingIntent.getService with the same request code and an equal intent
                        // returns the existing one.
                        int playbackIntentRequestCode = IdGenerator.next();
                        String itemTitle = item.title;
                        Intent intent = new Intent("com.mivorio.dev872461.app1010509.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev872461.app1010509.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev872461.app1010509.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.mivorio.dev872461.app1010509.extra.PLAYLIST_ID", playlist.id);
                        }
                        // The playback intent carries the playlist id, the manager's action prefix
                        // and a load intent for the playlist file, which lets the service reload
                        // this playlist when the download finishes.
                        intent.putExtra("com.mivorio.dev872461.app1010509.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1606995202_febce7413b_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            intent.putExtra("com.mivorio.dev872461.app1010509.extra.TITLE", itemTitle);
                        }
                        Intent loadIntent = Audioplayer_1606995202_febce7413b_PlaylistManager.createLoadIntent(this, "Audioplayer_1606995202_febce7413b_playlist.json");
                        intent.putExtra("com.mivorio.dev872461.app1010509.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playbackIntent = PendingIntent.getService(this, playbackIntentRequestCode, intent, 0);
                        if (playbackIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with autoplay asks the cache service to fire the playback
                            // intent when done.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true, playbackIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev872461.app1010509.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev872461.app1010509.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev872461.app1010509.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev872461.app1010509.extra.AUTOPLAY_INTENT", playbackIntent);
                                startService(downloadIntent);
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
            case GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isCacheable() && ! item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev872461.app1010509.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev872461.app1010509.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev872461.app1010509.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case GROUP_CANCEL_DOWNLOAD: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            case GROUP_PLAY: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case GROUP_PLAY_AGAIN: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case GROUP_PAUSE: {
                if (audioService != null && playlist != null) {
                    // Pause and stop act only on the service's current track of this screen's
                    // playlist; other rows are ignored.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(service);
                    }
                }
                break;
            }
            case GROUP_STOP: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(service);
                    }
                }
                break;
            }
            case GROUP_PLAY_FROM_BEGINNING: {
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    // For the current track the service seeks to 0 as well. Any other row only has
                    // its stored progress reset, which needs the cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        updated = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        updated = true;
                    }
                    // Rows are redrawn only when something changed.
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case GROUP_DELETE_FROM_CACHE: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item.uri);
                        } else {
                            Intent service = new Intent("com.mivorio.dev872461.app1010509.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.mivorio.dev872461.app1010509.extra.FROM_URI", item.uri);
                            startService(service);
                        }
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    // requestCode is the context menu group of the requested sound
    private void requestSound(int requestCode, int position) {
        // Records the request, then either applies the sound at once or waits for the storage
        // permission, whose answer arrives in onRequestPermissionsResult under the same request
        // code.
        String permissionName = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        pendingRequest = requestCode;
        pendingItemId = position;

        boolean hasPermission = ContextCompat.checkSelfPermission(this, permissionName) == PackageManager.PERMISSION_GRANTED;

        if (!hasPermission) {
            // When the system advises a rationale, a dialog explains it first; only OK asks for
            // the permission, while Cancel or dismissing clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionName)) {
                String alertMessage = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener positiveHandler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(
                                        Audioplayer_1606995202_febce7413b.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequest
                                );
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequest = -1;
                                pendingItemId = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingItemId = -1;
                    }
                };
                showPermissionDialog(alertMessage, positiveHandler, cancelHandler);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permissionName}, requestCode);
            }
        }
        else {
            // With the permission already granted, the menu group maps to the RingtoneManager type
            // and the pending request is cleared.
            switch (requestCode) {
                case GROUP_RINGTONE: {
                    applySound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case GROUP_NOTIFICATION: {
                    applySound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case GROUP_ALARM: {
                    applySound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingRequest = -1;
            pendingItemId = -1;
        }
    }


    /**
     * The same click listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String alertMessage, DialogInterface.OnClickListener positiveHandler, DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(alertMessage)
                .setPositiveButton(android.R.string.ok, positiveHandler)
                .setNegativeButton(android.R.string.cancel, positiveHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }


    /**
     * -1 means no pending sound request. Both are set together and cleared together.
     */
    private int pendingRequest = -1;
    private int pendingItemId = -1;

    @Override
    public void onRequestPermissionsResult(int requestId, String[] permissions, int[] grantResults) {
        // Empty results, as when the request is interrupted, apply nothing. The pending request is
        // cleared in every case.
        switch (requestId) {
            case GROUP_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case GROUP_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case GROUP_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestId, permissions, grantResults);
                break;
            }
        }
        pendingRequest = -1;
        pendingItemId = -1;
    }

    /**
     * Asks the user to grant WRITE_SETTINGS on the system settings screen for this package; the
     * return arrives in onActivityResult with PERMISSION_REQUEST_CODE.
     */
    private void requestWriteSettings(int requestCode, int position) {
        pendingRequest = requestCode;
        pendingItemId = position;
        String alertMessage = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener positiveHandler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev872461.app1010509"));
                        startActivityForResult(intent, PERMISSION_REQUEST_CODE);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequest = -1;
                        pendingItemId = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequest = -1;
                pendingItemId = -1;
            }
        };
        showPermissionDialog(alertMessage, positiveHandler, cancelHandler);
    }

    private boolean canWriteSettings() {
        boolean result;
        // Before Android M the grant is part of installation, so the answer is always true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        else {
            result = true;
        }
        return result;
    }


    /**
     * Text shown in the track info dialog, saved and restored with the instance state so the
     * dialog can be rebuilt after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    int trackInfoScrollY;
    boolean showingTrackInfo = false;
    AudioItem pendingItem;


    MetadataTask metadataTask;
    /**
     * Remembers the last stream uri whose metadata fetch returned nothing; written from a task
     * callback, hence volatile.
     */
    volatile String lastBadHtml;


    /**
     * Fills the dialog fields from a stream's info and shows the dialog. The work is posted to the
     * handler because the callback may arrive off the main thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    String separator;
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // ShoutcastInfo.empty() is compared by reference, so the empty result from a
                    // known-bad stream shows only the title. Otherwise the song title is placed
                    // under the station title, separated by a blank line, and the status, listener
                    // counts and bitrate fill the stream section.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        separator = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast =
                                getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                        + separator +
                                        getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + separator +
                                        getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + separator +
                                        getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + separator +
                                        getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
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

                    isNewHtml(item.uri);
                }
            });

        }
    }


    /**
     * True when the uri differs from the last failed one, so a stream that failed before is not
     * fetched again.
     */
    private boolean isNewHtml(String uriString) {
        return uriString != null && ! uriString.equals(lastBadHtml);
    }



    /**
     * Dialog ids for showDialog: the finished track info and the progress dialog shown while
     * fetching.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    private View trackInfoView;


    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The info view is kept in a field so onPrepareDialog and onSaveInstanceState can
                // reach its text views and scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // shown again after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog;
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so a late result does not open the info dialog.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Every section follows the same pattern: its heading, line and text are shown
                // when the field has text and hidden otherwise. A missing title shows a
                // placeholder instead.
                if (showingTrackInfo && trackInfoView != null) {

                    TextView textView;
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        }
                        else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View horizontalLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    horizontalLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    horizontalLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    horizontalLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    horizontalLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved scroll position is applied after layout, by posting to the
                            // scroll view, since scrolling before layout has no effect.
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
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Starts the fetch for the item chosen in the context menu. With no pending item,
                // the progress dialog is removed at once.
                final AudioItem item = pendingItem;
                if (item != null) {

                    // Live streams are asked for station info unless the stream failed before; a
                    // null result records its uri so the next request skips the fetch.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            ShoutcastInfoTask.Listener onResultListener = new ShoutcastInfoTask.Listener() {
                                @Override
                                public void onResult(ShoutcastInfo shoutcastInfo)
                                {
                                    if (shoutcastInfo == null) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, shoutcastInfo);
                                }
                            };

                            ShoutcastInfoTask htmlFetchTask = new ShoutcastInfoTask(onResultListener);
                            metadataTask = htmlFetchTask;
                            htmlFetchTask.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        MetadataTask.Listener onResultListener = new MetadataTask.Listener() {
                            @Override
                            public void onResult(String title, String album, String artist, String year)
                            {
                                // The tags read from the track fill the info dialog.
                                metadataTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                // An empty tag title falls back to the playlist title; the other
                                // tags are shown only when non-empty.
                                trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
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

                        // Asset tracks are opened by file descriptor. openFd throws IOException
                        // when the file is missing or stored compressed, and the dialog then shows
                        // the playlist title and description without tags.
                        if (item.isAsset()) {
                            AssetMetadataTask assetMetadataTask = new AssetMetadataTask(onResultListener);
                            metadataTask = assetMetadataTask;

                            try {
                                String itemUri = item.uri;
                                String folder = playlist != null ? playlist.assetFolder : null;
                                // Asset paths are relative to the playlist folder when one is set
                                // and the playlist has loaded.
                                // For example, folder "music" and uri "a.mp3" give "music/a.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + itemUri : itemUri;
                                assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException ex) {
                                ex.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Other tracks are read from their uri on a background task.
                            RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(onResultListener);
                            metadataTask = remoteMetadataTask;
                            remoteMetadataTask.execute(new String[]{item.uri});
                        }
                    }


                }
                else {

                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On returning from the settings screen, a still-pending sound request is retried if the
        // grant is now present, which goes on to the storage permission check. Otherwise the
        // request is dropped.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequest != -1 && pendingItemId != -1) {
                    requestSound(pendingRequest, pendingItemId);
                }
            }
            else {
                pendingRequest = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device whose telephony service cannot be reached counts as having a radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Sends the chosen track to SetRingtoneService for the given sound type. External storage must
     * be mounted, the track must not be a live stream, and a ringtone needs a phone radio; each
     * failure shows a toast instead.
     */
    private void applySound(int position, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev872461.app1010509.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev872461.app1010509.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                            intent.putExtra("com.mivorio.dev872461.app1010509.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }


    private String getSoundTypeName(int type) {
        // Accepts only the three RingtoneManager types used by this screen and throws for any
        // other.
        switch (type) {
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }


    private static boolean isStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    /**
     * Builds share text as title, then artist, album and year in brackets, then the uri for remote
     * tracks. For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)". Without
     * a title, the uri alone is used. The result is always passed through the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String s = "";
        if (item != null) {
            String trackTitle = item.title;
            String trackArtist = item.artist;
            String trackAlbum = item.album;
            String trackYear = item.year;

            if (trackTitle != null && trackTitle.length() > 0) {
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += trackArtist;
                        if (hasAlbum) {
                            trackTitle += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        trackTitle += trackAlbum;
                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        trackTitle += trackYear;
                    }
                    trackTitle += ")";
                }
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            } else {
                trackTitle = "";
                if (item.uri != null && item.uri.length() > 0) {
                    trackTitle = item.uri;
                }
            }

            s = trackTitle;
        }
        return getString(R.string.listening_to, s);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands over this screen's playlist and sends its current index; with no
            // playlist, index 0 is sent.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    final int defaultTrackIndex = 0;
                    intent.putExtra("com.mivorio.dev872461.app1010509.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : defaultTrackIndex);
                    intent.putExtra("com.mivorio.dev872461.app1010509.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go to the service while it plays this playlist. Otherwise only
                // the local selection moves and the rows are redrawn, without starting playback.
                if (isActivePlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isActivePlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes and shows a toast with the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }



    /**
     * If the refresh item does not exist yet, the request is remembered and onCreateOptionsMenu
     * starts the spinner later.
     */
    private void startRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }


    /**
     * Redraws the seek bar, times, title and play/pause buttons from the service. A service
     * playing another playlist is treated like no service, and everything is reset to the idle
     * state.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isActivePlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed from the service only when the title view was cleared
                    // or it shows no text or the no-track text, so a custom status message is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // -1 from the service means no position is known, shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTime(TimeFormatter.format(position));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    // Starts the one-second update loop while playing; progressUpdater reposts
                    // itself until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this playlist; the
                        // elapsed time label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isActivePlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                setPlayPauseVisible(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON file if it is no older than maxAgeMillis; the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.mivorio.dev872461.app1010509.Audioplayer_1606995202_febce7413b.PlaylistManager.action.LOAD",
                null,
                this,
                Audioplayer_1606995202_febce7413b_PlaylistManager.class
        );
        intent.putExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.FILENAME", "Audioplayer_1606995202_febce7413b_playlist.json");
        intent.putExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev872461.app1010509.Audioplayer_1606995202_febce7413b.PlaylistManager.action.SAVE",
                null,
                this,
                Audioplayer_1606995202_febce7413b_PlaylistManager.class
        );
        intent.putExtra("com.mivorio.dev872461.app1010509.PlaylistManager.extra.FILENAME", "Audioplayer_1606995202_febce7413b_playlist.json");
        // Must precede startService, since the manager saves the static current playlist.
        Audioplayer_1606995202_febce7413b_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private static final int PERMISSION_REQUEST_CODE = 50;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, well inside the int range.
     */
    private static final int TWENTY_FOUR_HOURS_MILLISECS = 24 * 60 * 60 * 1000;



    /**
     * The argument means playing: the pause button is shown and play hidden. It is forced to false
     * unless the service plays this playlist.
     */
    private void setPlayPauseVisible(boolean visible) {
        if (visible) {
            visible = isActivePlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so a new message replaces the text of the one already on screen.
     */
    private Toast toast = null;

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // SHUFFLE only recolours the button and keeps its current drawable.
                case SHUFFLE: {
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // The second setColorFilter call replaces the first, so the accent colour is what
                // shows.
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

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


    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached view lookups; each setter looks the view up on first use. trackTitleView and seekBar
     * are cleared in onStop so they are found again.
     */
    private TextView trackTitleView;


    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }


    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }


    private String statusText;


    private void setTrackTitle(String text) {
        // statusText mirrors the shown title; it is saved with the instance state and compared
        // with the no-track text elsewhere.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }


    private AudioServiceReceiver audioServiceReceiver;

    private Playlist playlist;

    private AudioCacheControl audioCacheControl;

    /**
     * Created when the activity is constructed on the main thread, so posted runnables run on the
     * UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Delay in milliseconds between progress updates while playing.
     */
    private static final int PROGRESS_UPDATE_INTERVAL = 1000;

    int appLabelId = -1;


    /**
     * Stops the blinker and makes the elapsed time visible, but only once currentTimeView has been
     * looked up by setCurrentTime.
     */
    private void resetBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }


    private boolean configChanged;
    private PlaylistCacheTask playlistCacheTask;
    private boolean cacheBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService audioCacheService;
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareContextOption = true;
    private boolean showShareOption = true;
    private AudioService audioService;
    private boolean blinkOn = false;
    private int lastRotation = -1;


    /**
     * Returns false without a cache service or a file name. Otherwise it checks for that file in
     * the cache folder.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(), fileName).exists();
    }


    /**
     * Each tick flips blinkOn and hides or shows the elapsed time, so a paused track's time
     * flashes.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = ! blinkOn;
            }
        }
    });


    /**
     * Brings cache states in line with the files on disk and the service's playback. The activity
     * field must be set before execute, since doInBackground reads it directly.
     */
    final class PlaylistCacheTask
            extends AsyncTask
    {
        Audioplayer_1606995202_febce7413b activity;

        @Override
        protected final void onPostExecute(Object updated)
        {
            // Rows are redrawn only when the task finished uncancelled and changed at least one
            // state.
            if (! isCancelled() && (Boolean) updated && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] objects)
        {
            AudioItem nowPlayingItem;
            AudioItem item;
            boolean playingThisPlaylist;
            boolean updated = false;
            String mediaUri;

            // Needs a playlist and a cache service; otherwise it reports no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean autoCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    nowPlayingItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && ! isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            mediaUri = item.uri;
                            boolean isNowPlayingItem = item.isSameTrack(nowPlayingItem);
                            if (activity.audioCacheService.hasItem(mediaUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(mediaUri);
                                // A pinned item is unpinned when caching is off or its file is
                                // gone. An unpinned item still marked DOWNLOADED is pinned when
                                // its file exists and reset to NONE otherwise.
                                if (cacheItem.downloaded) {
                                    // unpin when the cached file is gone
                                    if (! (autoCache && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setCached(mediaUri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // not pinned, check that the cached copy is still present
                                    if (autoCache && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(mediaUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(mediaUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState cacheStatus = cacheItem.state;

                                // Queued items are downloaded when auto download is on. An item
                                // marked PLAYING or STREAMING that is not the service's current
                                // track is set to STOPPED.
                                if (autoDownload && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING)
                                        && (! playingThisPlaylist || ! isNowPlayingItem)) {
                                    activity.audioCacheService.setStatus(mediaUri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }

                            }

                            // The current track's state follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED when paused; in any other state the loop
                            // moves on without marking a change.
                            if (playingThisPlaylist && isNowPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(mediaUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(mediaUri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(mediaUri, CacheItem.CacheState.PAUSED);
                                }
                                updated = true;
                            }
                        }
                    }
                }
                else {
                    // With no player service, only the pinning checks are done.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && ! isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            mediaUri = item.uri;
                            if (activity.audioCacheService.hasItem(mediaUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(mediaUri);
                                if (cacheItem.downloaded) {
                                    // unpin when the cached file is gone
                                    if (autoCache && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(mediaUri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    // not pinned, check that the cached copy is still present
                                    if (autoCache && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(mediaUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(mediaUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }

                    }
                }
            }
            return updated;
        }

        @Override
        protected final void onCancelled()
        {

        }

    }


    private ServiceConnection serviceConnection = new ServiceConnection()
    {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // Retrieve an instance of the service so we can call its public
            // methods directly.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            // Update the UI to reflect the new service state
            updatePlaybackUi();

            // Restores the blinking time if the service was left paused on this playlist.
            if (audioService != null && isActivePlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }


            if (playlist != null && audioService != null) {
                Playlist existingPlaylist = audioService.getPlaylist();
                // If the service's playlist holds the same tracks, this screen adopts that object,
                // so both share one current index and order. A service with no tracks receives
                // this screen's playlist.
                if (existingPlaylist != null && existingPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(existingPlaylist)) {
                        playlist = existingPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(existingPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // The auto play request from the intent is carried out here if refreshList could
                // not do it before the service was bound.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }


        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };


    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;

            // switchFile runs first, then the playlist's own cache file is merged in.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeFile("Audioplayer_1606995202_febce7413b_cache.dat");
        }


        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            audioCacheControl = null;
        }
    };


    /**
     * Moves the seek bar and time once per second; it reposts itself only while the service is
     * playing, so the loop ends on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null ) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL);
                    }
                }
            }
        }
    };


    private LocalBroadcastManager localBroadcastManager;

    /**
     * Starting colours until applyColors resolves the theme; both fields begin with the same
     * value.
     */
    private int dimmedColor = -536870913;

    private int accentColor = -536870913;

}
