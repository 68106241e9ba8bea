package com.mivorio.dev872461.app1010509;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio570556 as the app joins it: the screen binds the real AudioService (created here as Android
 * would for BIND_AUTO_CREATE) and its startService intents are handed to that service.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio570556ScreenTest
{
	private Application app;
	private AudioService service;
	private ActivityController<Audio570556> controller;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		Intent start = new Intent("com.mivorio.dev872461.app1010509.audio.action.START", null, app, AudioService.class);
		service = Robolectric.buildService(AudioService.class, start).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(start));
		controller = Robolectric.buildActivity(Audio570556.class).setup();
		idle();
	}

	private Audio570556 screen()
	{
		return controller.get();
	}

	private void idle()
	{
		// A little time, for the frames that lay the list out again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Hands the screen's startService intents for the player to it, as Android would, and runs what they post. */
	private void deliver()
	{
		Intent intent;
		while (null != (intent = shadowOf(app).getNextStartedService())) {
			if (AudioService.class.getName().equals(intent.getComponent().getClassName())) service.onStartCommand(intent, 0, 1);
		}
		idle();
	}

	private void click(int id)
	{
		screen().findViewById(id).performClick();
		deliver();
	}

	private void clickMenu(int id)
	{
		shadowOf(screen()).clickMenuItem(id);
		deliver();
	}

	private void tapRow(int position)
	{
		screen().recyclerView.getChildAt(position).performClick();
		deliver();
	}

	private String text(int id)
	{
		return ((TextView) screen().findViewById(id)).getText().toString();
	}

	private boolean visible(int id)
	{
		return screen().findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void assertPlaying(String title)
	{
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals(title, service.getCurrentItem().title);
		assertEquals(title, text(R.id.track_title));
		assertTrue(visible(R.id.pause) && !visible(R.id.play));
	}

	@Test
	public void opensWithItsTracks()
	{
		assertEquals(2, screen().recyclerView.getChildCount());
		assertEquals("Morning", ((TextView) screen().recyclerView.getChildAt(0).findViewById(R.id.track_row_title)).getText().toString());
		assertEquals("A bundled tone at 330 Hz", ((TextView) screen().recyclerView.getChildAt(1).findViewById(R.id.track_row_description)).getText().toString());
		assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
		assertTrue(visible(R.id.play) && !visible(R.id.pause));
		assertEquals(Audio570556.class.getName(), service.getPlaylist().activityClassName);

	}

	@Test
	public void longPressOpensTheTrackMenuThatTheScreenFills()
	{
		assertTrue(screen().recyclerView.getChildAt(1).performLongClick());
		idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Evening", shadowOf(menu).getTitle().toString());
		ListView items = menu.getListView();
		assertEquals(app.getString(R.string.audio_context_menu_share), ((MenuItem) items.getAdapter().getItem(4)).getTitle().toString());
		shadowOf(items).performItemClick(4);
		idle();
		assertEquals("Listening to Evening", shadowOf(screen()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void tapOnATrackPlaysItAndMarksItsRow()
	{
		tapRow(1);
		assertPlaying("Evening");
		TextView row = (TextView) screen().recyclerView.getChildAt(1).findViewById(R.id.track_row_title);
		assertEquals(Typeface.BOLD, row.getTypeface().getStyle());
		assertEquals("0:10", text(R.id.time_total));
	}

	@Test
	public void transportControls()
	{
		click(R.id.play);
		assertPlaying("Morning");
		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		assertTrue(visible(R.id.play) && !visible(R.id.pause));
		click(R.id.play);
		assertPlaying("Morning");
		click(R.id.next);
		assertPlaying("Evening");
		click(R.id.prev);
		assertPlaying("Morning");

		SeekBar seekBar = (SeekBar) screen().findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
		idle();
		assertEquals(4, service.getCurrentPosition() / 1000);
		assertEquals("0:04", text(R.id.time_current));

		click(R.id.stop);
		assertTrue(service.isStopped() && !service.hasTrack());
		assertTrue(visible(R.id.play) && !visible(R.id.pause));
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenu()
	{
		Playlist playlist = service.getPlaylist();
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		clickMenu(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);

		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		clickMenu(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		clickMenu(R.id.repeat_mode_off);
		assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());

		// The modes are kept for the next start.
		click(R.id.indicator_shuffle);
		assertEquals("SHUFFLE", app.getSharedPreferences("com.mivorio.dev872461.app1010509.AudioActivity", Context.MODE_PRIVATE)
				.getString("PLAYLIST_MODE", null));
	}

	@Test
	public void sharesWhatIsPlaying()
	{
		clickMenu(R.id.share);
		Intent share = shadowOf(screen()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Mivorio Audio", share.getStringExtra(Intent.EXTRA_TEXT));

		tapRow(0);
		clickMenu(R.id.share);
		assertEquals("Listening to Morning", shadowOf(screen()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void goesToTheCurrentTrack()
	{
		final int[] scrolledTo = { -1 };
		LinearLayoutManager recording = new LinearLayoutManager(screen())
		{
			@Override
			public void scrollToPositionWithOffset(int position, int offset)
			{
				scrolledTo[0] = position;
				super.scrollToPositionWithOffset(position, offset);
			}
		};
		screen().recyclerView.setLayoutManager(recording);
		screen().layoutManager = recording;

		clickMenu(R.id.goto_current_track);
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		assertEquals(-1, scrolledTo[0]);

		tapRow(1);
		ShadowToast.reset();
		clickMenu(R.id.goto_current_track);
		assertEquals(1, scrolledTo[0]);
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void keepsItsStateAcrossARotation()
	{
		tapRow(1);
		click(R.id.pause);
		controller.recreate();
		idle();

		assertEquals("Evening", text(R.id.track_title));
		assertTrue(visible(R.id.play) && !visible(R.id.pause));
		assertEquals(2, screen().recyclerView.getChildCount());
		// The new screen drives the same playback.
		click(R.id.play);
		assertPlaying("Evening");
		click(R.id.prev);
		assertPlaying("Morning");
	}
}
