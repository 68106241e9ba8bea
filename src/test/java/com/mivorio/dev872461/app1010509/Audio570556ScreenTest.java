/*
 * Drives the Audio570556 screen, which lists two bundled tracks, Morning and Evening, through a
 * ServiceHost that opens the activity, binds the real AudioService and hands the screen's
 * startService intents to the service. setUp opens a fresh screen before every test. Each test
 * clicks views or menu items through the host and then reads playback from host.audio and the
 * views through host helpers. Direct listener calls, dialogs and recreation are followed by
 * host.run() so that posted work has finished before anything is asserted.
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio570556 as the app joins it: the screen binds the real AudioService and its startService
 * intents are handed to the services (ServiceHost).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio570556ScreenTest
{
	/**
	 * JUnit builds a new test instance for each test, so every test gets its own host; host.app
	 * and host.audio are the application and the bound service used in the assertions.
	 */
	private final ServiceHost host = new ServiceHost();
	private ActivityController<Audio570556> controller;

	@Before
	public void setUp()
	{
		controller = host.open(Audio570556.class);
	}

	private Audio570556 screen()
	{
		return controller.get();
	}

	@Test
	public void opensWithItsTracks()
	{
		// Both rows were laid out, so the child indices 0 and 1 match the track positions.
		assertEquals(2, screen().recyclerView.getChildCount());
		assertEquals("Morning", ServiceHost.text(screen().recyclerView.getChildAt(0), R.id.track_row_title));
		assertEquals("A bundled tone at 330 Hz", ServiceHost.text(screen().recyclerView.getChildAt(1), R.id.track_row_description));
		assertEquals(host.app.getString(R.string.no_track), host.text(R.id.track_title));
		assertTrue(host.visible(R.id.play) && !host.visible(R.id.pause));
		// The service's playlist records the screen it belongs to by class name, which ties the
		// bound playback to this activity.
		assertEquals(Audio570556.class.getName(), host.audio.getPlaylist().activityClassName);
	}

	@Test
	public void longPressOpensTheTrackMenuThatTheScreenFills()
	{
		assertTrue(screen().recyclerView.getChildAt(1).performLongClick());
		// The long press posts the dialog, so posted work has to run before the latest dialog can
		// be read.
		host.run();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Evening", shadowOf(menu).getTitle().toString());
		ListView items = menu.getListView();
		// The share entry is expected at index 4 of the dialog's list, and the title is checked
		// before the click relies on that index.
		assertEquals(host.app.getString(R.string.audio_context_menu_share), ((MenuItem) items.getAdapter().getItem(4)).getTitle().toString());
		shadowOf(items).performItemClick(4);
		host.run();
		// Nothing is playing, so the shared text names the long-pressed row, Evening.
		assertEquals("Listening to Evening", shadowOf(screen()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void tapOnATrackPlaysItAndMarksItsRow()
	{
		host.tapRow(1);
		host.assertPlaying("Evening");
		assertTrue(host.marked(1));
		// Total time is shown as m:ss, and the Evening track lasts one minute, which gives 1:00.
		assertEquals("1:00", host.text(R.id.time_total));
	}

	@Test
	public void transportControls()
	{
		host.click(R.id.play);
		host.assertPlaying("Morning");
		host.click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, host.audio.getState());
		assertTrue(host.visible(R.id.play) && !host.visible(R.id.pause));
		host.click(R.id.play);
		host.assertPlaying("Morning");
		host.click(R.id.next);
		host.assertPlaying("Evening");
		host.click(R.id.prev);
		host.assertPlaying("Morning");

		SeekBar seekBar = (SeekBar) host.view(R.id.seekbar);
		// The seek listener is called with fromUser true and progress 4000 in milliseconds: 4000 /
		// 1000 = 4 seconds, shown as 0:04.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
		host.run();
		assertEquals(4, host.audio.getCurrentPosition() / 1000);
		assertEquals("0:04", host.text(R.id.time_current));

		host.click(R.id.stop);
		// Stop both halts playback and drops the current item, so the elapsed time falls back to
		// 0:00.
		assertTrue(host.audio.isStopped() && !host.audio.hasTrack());
		assertTrue(host.visible(R.id.play) && !host.visible(R.id.pause));
		assertEquals("0:00", host.text(R.id.time_current));

		// Stopped, next and previous move the marked row and play nothing.
		host.click(R.id.next);
		assertTrue(host.audio.isStopped() && host.marked(1) && !host.marked(0));
		host.click(R.id.prev);
		assertTrue(host.audio.isStopped() && host.marked(0) && !host.marked(1));
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenu()
	{
		Playlist playlist = host.audio.getPlaylist();
		host.click(R.id.indicator_shuffle);
		// The indicator toggles SEQUENTIAL to SHUFFLE, while the menu item sets SEQUENTIAL
		// directly instead of toggling.
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
		assertEquals(host.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		host.menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);

		host.click(R.id.indicator_repeat);
		// Each indicator click moves the repeat mode one step, OFF to ONE_TRACK to ALL_TRACKS, and
		// the menu items then pick a mode directly.
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
		assertEquals(host.app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		host.click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
		host.menu(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
		host.menu(R.id.repeat_mode_off);
		assertEquals(Playlist.RepeatMode.OFF, host.audio.getRepeatMode());

		// The modes are kept for the next start.
		host.click(R.id.indicator_shuffle);
		// The shuffle mode is stored by its enum name under PLAYLIST_MODE.
		assertEquals("SHUFFLE", host.pref("PLAYLIST_MODE"));
	}

	@Test
	public void sharesWhatIsPlaying()
	{
		host.menu(R.id.share);
		Intent share = shadowOf(screen()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// With no track chosen, the share text falls back to the application label.
		assertEquals("Listening to Mivorio Audio", share.getStringExtra(Intent.EXTRA_TEXT));

		host.tapRow(0);
		host.menu(R.id.share);
		assertEquals("Listening to Morning", shadowOf(screen()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void goesToTheCurrentTrack()
	{
		// The layout manager is swapped through the given setter for one that records scroll
		// targets in slot 0; the slot reads -1 until a scroll happens.
		int[] scrolledTo = ServiceHost.recordScrolls(screen().recyclerView, manager -> screen().layoutManager = manager);

		host.menu(R.id.goto_current_track);
		assertEquals(host.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		assertEquals(-1, scrolledTo[0]);

		host.tapRow(1);
		// Toasts left by the tap are cleared, so the null check below only sees what going to the
		// current track showed.
		ShadowToast.reset();
		host.menu(R.id.goto_current_track);
		assertEquals(1, scrolledTo[0]);
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void keepsItsStateAcrossARotation()
	{
		host.tapRow(1);
		host.click(R.id.pause);
		// recreate builds a new activity instance, as a rotation does, and controller.get() then
		// returns it; this is why screen() always reads through the controller.
		controller.recreate();
		host.run();

		assertEquals("Evening", host.text(R.id.track_title));
		assertTrue(host.visible(R.id.play) && !host.visible(R.id.pause));
		assertEquals(2, screen().recyclerView.getChildCount());
		// The new screen drives the same playback.
		host.click(R.id.play);
		host.assertPlaying("Evening");
		host.click(R.id.prev);
		host.assertPlaying("Morning");
	}

	@Test
	public void startsTheRequestedTrackOnceAndNotAgainAfterARotation()
	{
		// The AutoPlayTrack extra asks for position 1. The recreated screen gets the same intent
		// again, so staying Paused shows the request is acted on only once.
		controller = host.open(Audio570556.class, new Intent(host.app, Audio570556.class).putExtra("AutoPlayTrack", 1));
		host.assertPlaying("Evening");
		host.click(R.id.pause);
		controller.recreate();
		host.run();
		assertEquals(AudioService.PlaybackState.Paused, host.audio.getState());
	}
}
