/*
 * Owns one MediaPlayer at a time and a state that moves from Stopped through Preparing to Playing
 * or Paused and back to Stopped. Start commands drive playback. Playing from a playlist the
 * service doesn't hold sends the caller's PendingIntent so a playlist manager loads it, and
 * onPlaylistLoaded then plays the waiting index. Every state change is broadcast, copied into the
 * playlist and shown in a foreground notification that goes away on Stopped. Bound clients use the
 * binder to read state, position and duration and to set the playlist and repeat mode.
 */
package com.mivorio.dev872461.app1010509;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current playlist with MediaPlayer: assets from assets/&lt;assetFolder&gt;/, remote files
 * and live streams from their URL. It is started with the play, pause, stop, next and previous
 * actions, bound for everything else, and reports through local broadcasts (CATEGORY_DEFAULT).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared starts the player.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String P = "com.mivorio.dev872461.app1010509.";
    static final String ACTION_PLAY = P + "audio.action.PLAY";
    static final String ACTION_PAUSE = P + "audio.action.PAUSE";
    static final String ACTION_STOP = P + "audio.action.STOP";
    static final String ACTION_NEXT = P + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = P + "audio.action.PREVIOUS";
    static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = P + "extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = P + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = P + "extra.PLAYLIST_LOAD_INTENT";
    static final String BROADCAST_STATE_CHANGED = P + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = P + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = P + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = P + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = P + "broadcast.ERROR";

    /** The running service, for the managers' hooks; touched on the main thread only. */
    private static AudioService running;

    /** Where the next prepared track starts, in ms. */
    public int startPosition;

    /**
     * onBind returns this binder, and bound clients reach the service through it.
     */
    private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    /**
     * prepared is true only between onPrepared and the next release. seekTo, getDuration and
     * getCurrentPosition check it, because the player can't answer them before it is prepared.
     */
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * null until a client sets a playlist or a requested one is loaded; most commands do nothing
     * without one.
     */
    private Playlist playlist;
    /**
     * null while stopped, including after a next or previous made while stopped.
     */
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /** Play the track of a requested playlist once its manager has loaded it. */
    private boolean autoPlay;
    /**
     * pendingPlaylistId and pendingIndex wait for onPlaylistLoaded and count only while autoPlay
     * is true.
     */
    private String pendingPlaylistId;
    private int pendingIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Published for the static hooks, which run on the main thread just as onCreate does.
        running = this;
    }

    @Override
    public void onDestroy() {
        release();
        // The check leaves a different running instance in place.
        if (running == this) running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing, and the service is not restarted.
        String action = null == intent ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // -1 means no index was given; play then picks the current track or the first.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // The manager is asked only when there is an id and a load intent and the held
            // playlist is missing or has another id; otherwise the index plays in the held
            // playlist.
            if (null != id && null != load && (null == playlist || !id.equals(playlist.id))) {
                // Another playlist: its manager loads it and onPlaylistLoaded plays the track.
                pendingPlaylistId = id;
                pendingIndex = index;
                autoPlay = true;
                // The title extra, if present, becomes the now-playing text while the playlist
                // loads.
                if (null != intent.getStringExtra(EXTRA_TITLE)) setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent means nothing will arrive, so autoPlay is cleared
                    // and a later load won't start playback.
                    autoPlay = false;
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Pause acts only while Playing; a pause sent during Preparing is ignored, and the
            // track starts once prepared.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // When next returns false, nothing is played or broadcast.
            if (null != playlist && playlist.next(Playlist.AdvanceReason.MANUAL)) moved();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (null != playlist) {
                // The result of previous isn't checked, so moved() always runs.
                playlist.previous();
                moved();
            }
        }
        // START_NOT_STICKY: if the system kills the service, it isn't restarted with a null
        // intent.
        return START_NOT_STICKY;
    }

    /** Plays the track that next or previous moved to; while stopped, only tells the screens of the move. */
    private void moved() {
        // While playing, preparing or paused, the new track starts at once, so a paused service
        // ends up playing the new track.
        if (state != PlaybackState.Stopped) {
            playCurrent();
            return;
        }
        // The Stopped state is sent again so screens refresh with the new current track.
        send(new Intent(BROADCAST_TRACK_CHANGED));
        setState(PlaybackState.Stopped);
    }

    /** Plays the track at index (-1: the current one, or the first); a paused track resumes. */
    private void play(int index) {
        if (null == playlist) return;
        // For example, with no current track getCurrentIndex is -1, and Math.max turns it into 0,
        // the first track.
        if (index < 0) index = Math.max(playlist.getCurrentIndex(), 0);
        // Resume only when paused on this index and the item there is still the same track (type
        // and uri); a changed item at that index restarts from scratch.
        if (state == PlaybackState.Paused && playlist.isCurrentIndex(index)
                && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        playlist.setCurrentIndex(index);
        playCurrent();
    }

    private void playCurrent() {
        // The old player is released first, so only one player ever exists.
        release();
        currentItem = null == playlist ? null : playlist.getCurrentItem();
        if (null == currentItem) {
            // An empty playlist or no current item stops the service instead of playing.
            stop();
            return;
        }
        setNowPlayingText(currentItem.title);
        send(new Intent(BROADCAST_TRACK_CHANGED));
        player = new MediaPlayer();
        // The partial wake lock keeps the CPU running during playback with the screen off; it
        // needs the WAKE_LOCK permission.
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.assetFolder;
                // With no folder, the uri is a path from the assets root; otherwise folder "music"
                // and uri "a.mp3" open "music/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(null == folder || folder.isEmpty()
                        ? currentItem.uri : folder + "/" + currentItem.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor can be closed once setDataSource has taken it.
                fd.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            setState(PlaybackState.Preparing);
            // prepareAsync returns at once; onPrepared or onError follows later on this thread's
            // looper.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void stop() {
        release();
        currentItem = null;
        setState(PlaybackState.Stopped);
        // stopSelf ends the started service; it stays alive while clients are still bound.
        stopSelf();
    }

    private void release() {
        if (null != player) player.release();
        player = null;
        prepared = false;
    }

    /** Stops and reports that the current track can't be played. */
    private void fail() {
        // The title is read before stop() clears currentItem.
        String title = currentItem.title;
        stop();
        send(new Intent(BROADCAST_ERROR).putExtra(P + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play, title)));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // seekTo is asynchronous; onSeekComplete broadcasts the position once it is reached.
        if (startPosition > 0) mp.seekTo(startPosition);
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** Moves on as the repeat mode says: ONE_TRACK repeats, ALL_TRACKS wraps, OFF stops at the end. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist's next decides whether there is a track; false ends playback and stops the
        // service.
        if (null != playlist && playlist.next(Playlist.AdvanceReason.COMPLETED)) playCurrent();
        else stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so onCompletion isn't called for it as well.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Sent after every completed seek, whether a client or onPrepared asked for it.
        send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(P + "extra.SEEK_POSITION", mp.getCurrentPosition()));
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The playlist keeps the state too, so screens holding the playlist see it.
        if (null != playlist) playlist.playbackState = newState;
        send(new Intent(BROADCAST_STATE_CHANGED).putExtra(P + "extra.STATE", newState.name()));
        if (newState == PlaybackState.Stopped) {
            // true also removes the notification.
            stopForeground(true);
            return;
        }
        String channel = getString(R.string.audio_manager_notification_channel);
        // Channels exist only from Android O; creating an existing channel again on each state
        // change does no harm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, channel)
                .setSmallIcon(newState == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText);
        if (null != playlist && null != playlist.activityClassName) {
            // The screen class comes from the playlist, so a tap opens the screen that owns it.
            Intent open = new Intent().setClassName(this, playlist.activityClassName).putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // extras each time.
            notification.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // The same id 1 each time, so every state change replaces the one notification.
        startForeground(1, notification.build());
    }

    private void setNowPlayingText(String text) {
        // A null title becomes "", so receivers always get a string.
        nowPlayingText = null == text ? "" : text;
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(P + "extra.NOW_PLAYING_TEXT", nowPlayingText));
    }

    private void send(Intent broadcast) {
        // Every broadcast carries CATEGORY_DEFAULT, so receivers' filters must list it to match.
        broadcaster.sendBroadcast(broadcast.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** Called by a playlist manager's worker thread once it has loaded a playlist. */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Posting to the main looper keeps every field change on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                // Only the playlist with the waiting id is taken, and a late load of another one
                // is ignored; autoPlay is cleared before play, so each request plays once.
                if (null != service && service.autoPlay && null != loaded && loaded.id.equals(service.pendingPlaylistId)) {
                    service.autoPlay = false;
                    service.playlist = loaded;
                    service.play(service.pendingIndex);
                }
            }
        });
    }

    /**
     * Called by a playlist manager's worker thread once it has expanded a playlist, with the
     * playlist as it was before. A stopped service lets go of that playlist, so that a screen hands
     * it the expanded one.
     */
    static void replacePlaylist(final Playlist previous) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                // Only a stopped service lets go; a playing or paused one keeps the previous
                // playlist.
                if (null != service && service.state == PlaybackState.Stopped && null != previous
                        && previous.isSamePlaylist(service.playlist)) {
                    service.playlist = null;
                }
            }
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Nothing restarts; the player keeps its current track, and the new playlist is used from
        // the next play, next or previous.
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** Preparing counts as playing: the track starts as soon as it is ready. */
    public boolean isPlaying() {
        // Clients therefore see a track as playing from the moment prepareAsync is called.
        return state == PlaybackState.Playing || state == PlaybackState.Preparing;
    }

    /** Playing from the network. */
    public boolean isStreaming() {
        // A remote file or live stream counts only while playing or preparing.
        return isPlaying() && null != currentItem && currentItem.isRemote();
    }

    public boolean hasTrack() {
        return null != currentItem;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a playlist, the mode is dropped.
        if (null != playlist) playlist.repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist, the defaults are OFF and, below, SEQUENTIAL.
        return null == playlist ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return null == playlist ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    public void seekTo(int ms) {
        // Ignored until prepared; onSeekComplete broadcasts the new position.
        if (prepared) player.seekTo(ms);
    }

    /** In ms; -1 until the track is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** In ms; -1 until the track is prepared. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }
}
