/*
 * Drives the Audio570558 screen, whose two remote tracks, One and Two, come from a local media
 * server, through a ServiceHost that binds the real AudioService and replays the screen's service
 * intents. setUp starts a fresh server and screen for each test and tearDown closes the server.
 * Playback is read from host.audio and the views through host helpers. host.run() follows direct
 * listener calls, dialogs and recreation so that posted work settles first. When a remote track is
 * shared, its address is added after the title.
 */
package com.mivorio.dev872461.app1010509;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SeekBar;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio570558, two remote tracks from the media server, as the app joins it: it binds the real
 * AudioService and its startService intents are handed to the services (ServiceHost).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio570558ScreenTest
{
	private final ServiceHost host = new ServiceHost();
	/**
	 * The server is started before the screen in setUp and closed after each test, so no test sees
	 * another's server.
	 */
	private MediaServer server;
	private ActivityController<Audio570558> controller;

	@Before
	public void setUp() throws IOException
	{
		// The server starts first, so it already answers when the screen opens and lists its
		// tracks.
		server = MediaServer.start(host.app);
		controller = host.open(Audio570558.class);
	}

	@After
	public void tearDown()
	{
		server.close();
	}

	private Audio570558 screen()
	{
		return controller.get();
	}

	@Test
	public void opensWithItsRemoteTracks()
	{
		assertEquals(2, screen().recyclerView.getChildCount());
		assertEquals("One", ServiceHost.text(screen().recyclerView.getChildAt(0), R.id.track_row_title));
		assertEquals("The second remote track", ServiceHost.text(screen().recyclerView.getChildAt(1), R.id.track_row_description));
		assertEquals(host.app.getString(R.string.no_track), host.text(R.id.track_title));
		assertTrue(host.visible(R.id.play) && !host.visible(R.id.pause));
		assertEquals(Audio570558.class.getName(), host.audio.getPlaylist().activityClassName);
	}

	@Test
	public void tapOnATrackPlaysItFromTheServer()
	{
		host.tapRow(1);
		host.assertPlaying("Two");
		// The current item keeps the full remote address, which is server.url followed by the
		// relative audio path.
		assertEquals(server.url + "audio/two.wav", host.audio.getCurrentItem().uri);
		assertEquals("1:00", host.text(R.id.time_total));
	}

	@Test
	public void transportControls()
	{
		host.click(R.id.play);
		host.assertPlaying("One");
		host.click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, host.audio.getState());
		assertTrue(host.visible(R.id.play) && !host.visible(R.id.pause));
		host.click(R.id.play);
		host.assertPlaying("One");
		host.click(R.id.next);
		host.assertPlaying("Two");
		host.click(R.id.prev);
		host.assertPlaying("One");

		SeekBar seekBar = (SeekBar) host.view(R.id.seekbar);
		// Progress 4000 is taken as milliseconds, which gives 4 seconds and the display 0:04.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
		host.run();
		assertEquals(4, host.audio.getCurrentPosition() / 1000);
		assertEquals("0:04", host.text(R.id.time_current));

		// The stop button had no listener in the first commit.
		host.click(R.id.stop);
		assertTrue(host.audio.isStopped());
		assertTrue(host.visible(R.id.play) && !host.visible(R.id.pause));
		assertEquals("0:00", host.text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenu()
	{
		Playlist playlist = host.audio.getPlaylist();
		host.click(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
		assertEquals(host.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		host.menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);

		host.click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
		assertEquals(host.app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		host.click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
		// A third click checks that the cycle wraps from ALL_TRACKS back to OFF.
		host.click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.OFF, host.audio.getRepeatMode());
		host.menu(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
		// The menu choice is saved by enum name under REPEAT_MODE.
		assertEquals("ONE_TRACK", host.pref("REPEAT_MODE"));
	}

	@Test
	public void sharesWhatIsPlayingOrTheChosenTrack()
	{
		host.menu(R.id.share);
		Intent share = shadowOf(screen()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// With nothing playing, the text is the listening_to string formatted with the application
		// label that AppUtils looks up.
		assertEquals(host.app.getString(R.string.listening_to, AppUtils.getAppLabel(host.app, AppUtils.getAppLabelId(host.app))),
				share.getStringExtra(Intent.EXTRA_TEXT));

		// A remote track adds its address.
		host.tapRow(0);
		host.menu(R.id.share);
		assertEquals("Listening to One " + server.url + "audio/one.wav",
				shadowOf(screen()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		// The row's menu shares that row's track.
		assertTrue(screen().recyclerView.getChildAt(1).performLongClick());
		host.run();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		// The share entry is taken as the last item, so the test does not depend on how many
		// entries come before it.
		int last = items.getAdapter().getCount() - 1;
		assertEquals(host.app.getString(R.string.audio_context_menu_share), ((MenuItem) items.getAdapter().getItem(last)).getTitle().toString());
		shadowOf(items).performItemClick(last);
		host.run();
		// The row menu shares the long-pressed row, Two, together with its own address, even
		// though One is playing.
		assertEquals("Listening to Two " + server.url + "audio/two.wav",
				shadowOf(screen()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void goesToTheCurrentTrack()
	{
		// Slot 0 records the last scroll target and holds -1 until a scroll happens.
		int[] scrolledTo = ServiceHost.recordScrolls(screen().recyclerView, manager -> screen().layoutManager = manager);

		host.menu(R.id.goto_current_track);
		assertEquals(host.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		assertEquals(-1, scrolledTo[0]);

		host.tapRow(1);
		// Toasts from the tap are cleared, so the null check sees only what the menu action
		// showed.
		ShadowToast.reset();
		host.menu(R.id.goto_current_track);
		assertEquals(1, scrolledTo[0]);
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void startsTheRequestedTrackOnceAndNotAgainAfterARotation()
	{
		// Position 1 is requested by the extra, and the recreated screen sees the same intent, so
		// staying Paused shows the request ran only once.
		controller = host.open(Audio570558.class, new Intent(host.app, Audio570558.class).putExtra("AutoPlayTrack", 1));
		host.assertPlaying("Two");
		host.click(R.id.pause);
		controller.recreate();
		host.run();
		assertEquals(AudioService.PlaybackState.Paused, host.audio.getState());
	}

	@Test
	public void keepsItsStateAcrossARotation()
	{
		host.tapRow(1);
		host.click(R.id.pause);
		// The new activity instance has to rebuild its title, buttons and list from the service
		// that is still bound.
		controller.recreate();
		host.run();

		assertEquals("Two", host.text(R.id.track_title));
		assertTrue(host.visible(R.id.play) && !host.visible(R.id.pause));
		assertEquals(2, screen().recyclerView.getChildCount());
		// The new screen drives the same playback.
		host.click(R.id.play);
		host.assertPlaying("Two");
		host.click(R.id.prev);
		host.assertPlaying("One");
	}
}
