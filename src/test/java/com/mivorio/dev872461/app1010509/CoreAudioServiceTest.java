/*
 * Drives AudioService directly through onStartCommand and checks the state, position, track and
 * error broadcasts that a local receiver records in order. Robolectric's ShadowMediaPlayer stands
 * in for playback: every track lasts 1000 ms, so finishTrack makes a track end. A MediaServer
 * started before each test serves the remote tracks, and remote URIs are built on its url. The
 * three tests cover bundled tracks played by intent, advancing at the end of a track by repeat
 * mode and shuffle, and an auto-play intent that has a playlist manager load the playlist before
 * playing.
 */
package com.mivorio.dev872461.app1010509;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CoreAudioServiceTest {
    /**
     * Package prefix used to build both the broadcast actions and the extra keys the service reads
     * and writes.
     */
    private static final String P = "com.mivorio.dev872461.app1010509.";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Filled in order by the receiver registered in setUp; states and last read it, and so does
     * the final-broadcast check after seeking.
     */
    private final List<Intent> received = new ArrayList<>();
    private AudioService service;
    private MediaServer server;

    @Before
    public void setUp() throws Exception {
        // The server must run before any remote playlist is built, because the remote track URIs
        // begin with its url.
        server = MediaServer.start(context);
        // Every track lasts one second and is prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The receiver is registered before the service is created, so no broadcast from creation
        // onward is missed.
        CorePlaylistManagerTest.listen(context, P, received, "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR");
        // create runs only onCreate; every command reaches the service later through send.
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void send(Intent intent) {
        // Calls onStartCommand with flags 0 and the same start id each time, then idles the main
        // looper so that the resulting local broadcasts are delivered into received.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action);
        // A negative index leaves the track index extra out, as the pause, stop, next and previous
        // commands need.
        if (index >= 0) intent.putExtra(P + "extra.TRACK_INDEX", index);
        send(intent);
    }

    /** Lets the current one-second track play to its end. */
    private void finishTrack() {
        // One millisecond past the 1000 ms duration, so the shadow player reports completion and
        // the service moves on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
    }

    /** The states the service has broadcast, in order. */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : received) {
            // Only state-change broadcasts count; position, track and error broadcasts are
            // skipped.
            if (intent.getAction().endsWith("STATE_CHANGED")) states.add(intent.getStringExtra(P + "extra.STATE"));
        }
        return states;
    }

    private String last(List<String> list) {
        // Throws IndexOutOfBoundsException on an empty list, so callers use it only after at least
        // one broadcast.
        return list.get(list.size() - 1);
    }

    @Test
    public void playsBundledTracksFromItsIntentsAndBroadcastsItsState() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = "Audio570556/playlist_0";
        builder.activityClassName = P + "Audio570556";
        Playlist playlist = builder.addTracks(context, R.array.Audio570556_track_files, R.array.Audio570556_track_titles,
                R.array.Audio570556_track_descriptions, R.array.Audio570556_track_types).build();
        // The bundled track types are not expandable, so the service can play the playlist without
        // a manager.
        assertFalse(Playlist.isExpandable(context, R.array.Audio570556_track_types, R.array.Audio570556_track_files));
        service.setPlaylist(playlist);

        // Index 1 selects the track titled Evening.
        send(service.getPlayAction(), 1);
        assertEquals("[Preparing, Playing]", states().toString());
        assertEquals("Evening", service.getNowPlayingText());
        assertTrue(service.isPlaying() && service.hasTrack() && !service.isStreaming());
        assertEquals(1000, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        // Playing puts the service in the foreground; the notification's content intent opens the
        // activity named by activityClassName.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Audio", notification.getChannelId());
        assertEquals(P + "Audio570556", shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        service.seekTo(500);
        shadowOf(Looper.getMainLooper()).idle();
        // The most recent broadcast after the seek is the position change, carrying 500.
        assertEquals(500, received.get(received.size() - 1).getIntExtra(P + "extra.SEEK_POSITION", -1));

        send(service.getPauseAction(), -1);
        assertEquals("Paused", last(states()));
        // Playing the paused track again resumes it, so the position stays at the 500 reached by
        // the seek.
        send(service.getPlayAction(), 1);
        assertEquals("[Paused, Playing]", states().subList(states().size() - 2, states().size()).toString());
        assertEquals(500, service.getCurrentPosition());

        // Next from index 1 lands on index 0, titled Morning, and previous returns to Evening.
        send(service.getNextAction(), -1);
        assertEquals("Morning", service.getCurrentItem().title);
        assertEquals(0, playlist.getCurrentIndex());
        send(service.getPreviousAction(), -1);
        assertEquals("Evening", service.getNowPlayingText());

        send(service.getStopAction(), -1);
        assertEquals("Stopped", last(states()));
        assertFalse(service.hasTrack());
        // With no track loaded, the duration reads -1.
        assertEquals(-1, service.getDuration());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void advancesAtTheEndOfATrackByRepeatModeAndShuffle() {
        Playlist playlist = CorePlaylistManagerTest.remotePlaylist(context);
        service.setPlaylist(playlist);
        // Remote track URIs are the server url followed by the file path from the resources.
        assertEquals(server.url + "audio/one.wav", playlist.getUri(0));

        // With ALL_TRACKS, finishing the track at index 1 moves on to index 0 and keeps playing.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 1);
        assertTrue(service.isStreaming());
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("One", service.getNowPlayingText());
        assertEquals("Playing", last(states()));

        // With ONE_TRACK, the same track is prepared again, which adds a new Preparing, Playing
        // pair after the recorded count.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        int prepared = states().size();
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("[Preparing, Playing]", states().subList(prepared, states().size()).toString());

        // With OFF, the end of index 0 advances to index 1, and the end of index 1 stops playback
        // while leaving the index at 1.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        finishTrack();
        assertEquals(1, playlist.getCurrentIndex());
        finishTrack();
        assertEquals("Stopped", last(states()));
        assertEquals(1, playlist.getCurrentIndex());

        // Shuffled, the service visits every track once, and the list keeps its order.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = "shuffled";
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        String[] files = { "a.wav", "b.wav", "c.wav", "d.wav", "e.wav" };
        // The file names serve as titles too, so the five titles are distinct and the set below
        // counts each visited track once.
        Playlist shuffled = builder.setArrays(files, files, files, new String[] { "remote", "remote", "remote", "remote", "remote" }).build();
        shuffled.shuffle();
        service.setPlaylist(shuffled);
        // Stopped, next only moves to the first track of the play order.
        send(service.getNextAction(), -1);
        assertEquals("Stopped", last(states()));
        // Play with no index starts the first track of the shuffled play order.
        send(service.getPlayAction(), -1);
        Set<String> played = new HashSet<>();
        played.add(service.getCurrentItem().title);
        for (int i = 1; i < files.length; i++) {
            send(service.getNextAction(), -1);
            played.add(service.getCurrentItem().title);
        }
        // Five distinct titles over five steps shows that no track repeated before all had played.
        assertEquals(5, played.size());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        for (int i = 0; i < files.length; i++) {
            assertEquals(server.url + files[i], shuffled.getUri(i));
        }
        // The end of the last track in the play order stops playback.
        finishTrack();
        assertEquals("Stopped", last(states()));
    }

    @Test
    public void autoPlayHasTheManagerLoadThePlaylistThenPlaysAndReportsErrors() throws Exception {
        Playlist saved = CorePlaylistManagerTest.remotePlaylist(context);
        // The playlist is saved to the file that the manager's load intent names.
        new Playlist.PlaylistFile(saved).save(context, "Audio570558_playlist.json");
        // The load intent travels as a PendingIntent, so the service starts it instead of loading
        // the file itself.
        PendingIntent load = PendingIntent.getService(context, 0,
                Audio570558_PlaylistManager.createLoadIntent(context, "Audio570558_playlist.json"), 0);
        // The track index, playlist id, manager prefix, title and load intent all travel as extras
        // of a single play intent.
        send(new Intent("com.mivorio.dev872461.app1010509.audio.action.PLAY")
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", "Audio570558/playlist_1")
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio570558_PlaylistManager.getActionPrefix())
                .putExtra(P + "extra.TITLE", "Two")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", load));
        // No playlist is set yet, but the title extra already supplies the now-playing text.
        assertNull(service.getPlaylist());
        assertEquals("Two", service.getNowPlayingText());

        // Firing the PendingIntent is recorded as a started service, which is captured here and
        // run on the manager by hand.
        Intent loadIntent = shadowOf(context).getNextStartedService();
        CorePlaylistManagerTest.run(Audio570558_PlaylistManager.class, loadIntent, received);
        assertNotNull(service.getPlaylist());
        // After the manager's load broadcast, the service adopts the playlist, keeps index 1 from
        // the play intent and starts playing.
        assertEquals("Audio570558/playlist_1", service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Playing", last(states()));

        // Makes preparing the data source for one.wav throw, so playing index 0 fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(server.url + "audio/one.wav"), new IOException("gone"));
        send(service.getPlayAction(), 0);
        assertEquals("Stopped", last(states()));
        // The error is the last broadcast, after the Stopped state change, and its message names
        // the track's title.
        Intent error = received.get(received.size() - 1);
        assertEquals(P + "broadcast.ERROR", error.getAction());
        assertEquals("Unable to play One", error.getStringExtra(P + "extra.ERROR_MESSAGE"));

        // Once stopped, the service lets go of a playlist that a manager has expanded.
        AudioService.replacePlaylist(CorePlaylistManagerTest.remotePlaylist(context));
        // Idling delivers the replacement; the service then holds no playlist.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(service.getPlaylist());
    }
}
