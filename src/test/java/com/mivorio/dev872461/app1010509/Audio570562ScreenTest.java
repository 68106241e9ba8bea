/*
 * Drives the Audio570562 screen, whose list holds a live stream, Live, and a remote track, Three,
 * served by a local media server, through a ServiceHost that binds the real AudioService. Taps,
 * buttons and menu items send intents that the host hands to the service. The tests then read
 * playback from host.audio, the saved modes from shared preferences, and the screen's own saved
 * state from its activity preferences. setUp starts the server before opening the screen, and
 * tearDown closes it.
 */
package com.mivorio.dev872461.app1010509;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;

/**
 * The jobs of the Audio570562 screen, a live stream and a remote track from the media server,
 * played by the real AudioService through the intents the screen sends (ServiceHost).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio570562ScreenTest
{
	private final ServiceHost host = new ServiceHost();
	private MediaServer server;
	private ActivityController<Audio570562> controller;

	@Before
	public void setUp() throws IOException
	{
		server = MediaServer.start(host.app);
		controller = host.open(Audio570562.class);
	}

	@After
	public void tearDown()
	{
		server.close();
	}

	private Audio570562 activity()
	{
		return controller.get();
	}

	@Test
	public void opensAndListsTheTracks()
	{
		RecyclerView list = host.list(800);
		assertEquals(2, list.getAdapter().getItemCount());
		// Rows are found by adapter position through view holders, so the check does not depend on
		// the order of child views.
		assertEquals("Live", ServiceHost.text(list.findViewHolderForAdapterPosition(0).itemView, R.id.track_row_title));
		assertEquals("Three", ServiceHost.text(list.findViewHolderForAdapterPosition(1).itemView, R.id.track_row_title));
		assertTrue(host.visible(R.id.play));
	}

	@Test
	public void tapOnARowPlaysItsTrackFromTheServer()
	{
		host.tapRow(1);
		assertTrue(host.audio.isPlaying());
		assertEquals(server.url + "audio/three.wav", host.audio.getCurrentItem().uri);
		assertTrue(host.visible(R.id.pause));
		assertEquals(View.GONE, host.view(R.id.play).getVisibility());
	}

	@Test
	public void controlsPlayPausePreviousNextSeekAndStop()
	{
		host.tapRow(0);
		// Row 0 is the live stream, and next and prev then move between it and the remote track.
		assertTrue(host.audio.getCurrentItem().type.isLiveStream());
		host.click(R.id.next);
		assertEquals("Three", host.audio.getCurrentItem().title);
		SeekBar seekBar = (SeekBar) host.view(R.id.seekbar);
		// Progress 1500 is taken as milliseconds. The check allows a window of 1500 up to 2499
		// rather than an exact value.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		host.run();
		assertTrue(host.audio.getCurrentPosition() >= 1500 && host.audio.getCurrentPosition() < 2500);
		host.click(R.id.prev);
		assertEquals("Live", host.audio.getCurrentItem().title);
		host.click(R.id.pause);
		assertTrue(host.audio.isPaused());
		assertTrue(host.visible(R.id.play));
		host.click(R.id.play);
		assertTrue(host.audio.isPlaying());
		host.click(R.id.stop);
		assertTrue(host.audio.isStopped());
		assertTrue(host.visible(R.id.play));
		host.click(R.id.play);
		assertTrue(host.audio.isPlaying());
		// Stop works from the options menu as well as from the button, and both end in the stopped
		// state.
		host.menu(R.id.stop);
		assertTrue(host.audio.isStopped());
	}

	@Test
	public void shuffleAndRepeatFollowTheIndicatorsAndTheMenu()
	{
		host.click(R.id.indicator_shuffle);
		// The mode is saved under PLAYLIST_MODE by enum name, and the service reports the same
		// mode.
		assertEquals("SHUFFLE", host.pref("PLAYLIST_MODE"));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
		assertEquals(activity().getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		host.click(R.id.indicator_shuffle);
		assertEquals("SEQUENTIAL", host.pref("PLAYLIST_MODE"));
		// Each indicator click moves the repeat mode one step, and every step is saved: ONE_TRACK,
		// then ALL_TRACKS, then back to OFF.
		host.click(R.id.indicator_repeat);
		assertEquals("ONE_TRACK", host.pref("REPEAT_MODE"));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
		host.click(R.id.indicator_repeat);
		assertEquals("ALL_TRACKS", host.pref("REPEAT_MODE"));
		host.click(R.id.indicator_repeat);
		assertEquals("OFF", host.pref("REPEAT_MODE"));
		// Menu items set a mode directly, wherever the indicator cycle stopped.
		host.menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
		host.menu(R.id.shuffle_mode_on);
		assertEquals("SHUFFLE", host.pref("PLAYLIST_MODE"));
	}

	@Test
	public void shareSendsTheNowPlayingTextAndTheRemoteUri()
	{
		host.tapRow(1);
		host.menu(R.id.share);
		Intent send = shadowOf(activity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The expected text is listening_to formatted with the service's now-playing text,
		// followed by a space and the remote uri.
		assertEquals(activity().getString(R.string.listening_to, host.audio.getNowPlayingText()) + " " + server.url + "audio/three.wav",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void goToCurrentTrackScrollsToItOrSaysThereIsNone()
	{
		host.menu(R.id.goto_current_track);
		assertEquals(activity().getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		host.tapRow(1);
		RecyclerView list = (RecyclerView) host.view(R.id.recycler);
		// A list one pixel high has room for one row, so the first visible position shows where
		// the list is scrolled.
		list.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
		// Advancing the main looper 100 ms lets the new layout take effect before the position is
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(0, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
		ShadowToast.reset();
		host.menu(R.id.goto_current_track);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(1, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
		// Counting toasts, rather than reading the latest one, shows that going to the current
		// track showed none at all.
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void rotationKeepsTheTrackTitleAndThePlayingState()
	{
		host.tapRow(1);
		String title = host.text(R.id.track_title);
		assertTrue(title.length() > 0);
		controller.recreate();
		host.run();
		// The screen saved the state and the track it was on.
		assertEquals("Playing", activity().getPreferences(Context.MODE_PRIVATE).getString("playerState", null));
		// currentTrack holds the position of the tapped row, 1, and playerState holds the state
		// name.
		assertEquals(1, activity().getPreferences(Context.MODE_PRIVATE).getInt("currentTrack", -1));
		assertEquals(title, host.text(R.id.track_title));
		assertTrue(host.visible(R.id.pause));
		assertEquals(2, ((RecyclerView) host.view(R.id.recycler)).getAdapter().getItemCount());
		// The service was never stopped by the recreation, so it is still playing.
		assertTrue(host.audio.isPlaying());
	}

	@Test
	public void startsTheRequestedTrackOnceAndNotAgainAfterARotation()
	{
		// The extra requests position 1. The recreated screen receives the same intent again, and
		// staying Paused proves it is not replayed.
		controller = host.open(Audio570562.class, new Intent(host.app, Audio570562.class).putExtra("AutoPlayTrack", 1));
		host.assertPlaying("Three");
		host.click(R.id.pause);
		controller.recreate();
		host.run();
		assertEquals(AudioService.PlaybackState.Paused, host.audio.getState());
	}
}
