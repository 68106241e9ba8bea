package com.mivorio.dev872461.app1010509;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;

/**
 * The jobs of the Audio570562 screen, a live stream and a remote track from the media server,
 * played by the real AudioService through the intents the screen sends.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio570562Test
{
	private Application app;
	private MediaServer server;
	private AudioService service;
	private ActivityController<Audio570562> controller;
	private int startId;

	@Before
	public void setUp() throws IOException
	{
		app = RuntimeEnvironment.getApplication();
		server = MediaServer.start(app);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		service = Robolectric.buildService(AudioService.class).create().get();
		Intent bind = new Intent("com.mivorio.dev872461.app1010509.audio.action.START", null, app, AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(bind));
		controller = Robolectric.buildActivity(Audio570562.class).setup();
		deliver();
	}

	@After
	public void tearDown()
	{
		server.close();
	}

	/** Hands the intents the screen started to the service, then runs what they posted. */
	private void deliver()
	{
		for (int round = 0; round < 3; round++) {
			for (Intent intent; null != (intent = shadowOf(app).getNextStartedService()); ) {
				if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
					service.onStartCommand(intent, 0, ++startId);
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private Audio570562 activity()
	{
		return controller.get();
	}

	private RecyclerView list(int height)
	{
		RecyclerView list = (RecyclerView) activity().findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, height);
		return list;
	}

	private void tapRow(int position)
	{
		list(800).findViewHolderForAdapterPosition(position).itemView.performClick();
		deliver();
	}

	private void click(int id)
	{
		activity().findViewById(id).performClick();
		deliver();
	}

	private void menu(int id)
	{
		shadowOf(activity()).clickMenuItem(id);
		deliver();
	}

	private String text(View row, int id)
	{
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private String pref(String key)
	{
		return app.getSharedPreferences("com.mivorio.dev872461.app1010509.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
	}

	@Test
	public void opensAndListsTheTracks()
	{
		RecyclerView list = list(800);
		assertEquals(2, list.getAdapter().getItemCount());
		assertEquals("Live", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.track_row_title));
		assertEquals("Three", text(list.findViewHolderForAdapterPosition(1).itemView, R.id.track_row_title));
		assertEquals(View.VISIBLE, activity().findViewById(R.id.play).getVisibility());
	}

	@Test
	public void tapOnARowPlaysItsTrackFromTheServer()
	{
		tapRow(1);
		assertTrue(service.isPlaying());
		assertEquals(server.url + "audio/three.wav", service.getCurrentItem().uri);
		assertEquals(View.VISIBLE, activity().findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity().findViewById(R.id.play).getVisibility());
	}

	@Test
	public void controlsPlayPausePreviousNextSeekAndStop()
	{
		tapRow(0);
		assertTrue(service.getCurrentItem().type.isLiveStream());
		click(R.id.next);
		assertEquals("Three", service.getCurrentItem().title);
		SeekBar seekBar = (SeekBar) activity().findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		deliver();
		assertTrue(service.getCurrentPosition() >= 1500 && service.getCurrentPosition() < 2500);
		click(R.id.prev);
		assertEquals("Live", service.getCurrentItem().title);
		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, activity().findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(service.isPlaying());
		click(R.id.stop);
		assertTrue(service.isStopped());
		assertEquals(View.VISIBLE, activity().findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(service.isPlaying());
		menu(R.id.stop);
		assertTrue(service.isStopped());
	}

	@Test
	public void shuffleAndRepeatFollowTheIndicatorsAndTheMenu()
	{
		click(R.id.indicator_shuffle);
		assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(activity().getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_shuffle);
		assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
		click(R.id.indicator_repeat);
		assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
		click(R.id.indicator_repeat);
		assertEquals("OFF", pref("REPEAT_MODE"));
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		menu(R.id.shuffle_mode_on);
		assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
	}

	@Test
	public void shareSendsTheNowPlayingTextAndTheRemoteUri()
	{
		tapRow(1);
		menu(R.id.share);
		Intent send = shadowOf(activity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(activity().getString(R.string.listening_to, service.getNowPlayingText()) + " " + server.url + "audio/three.wav",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void goToCurrentTrackScrollsToItOrSaysThereIsNone()
	{
		menu(R.id.goto_current_track);
		assertEquals(activity().getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		tapRow(1);
		RecyclerView list = (RecyclerView) activity().findViewById(R.id.recycler);
		list.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(0, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
		ShadowToast.reset();
		menu(R.id.goto_current_track);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(1, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void rotationKeepsTheTrackTitleAndThePlayingState()
	{
		tapRow(1);
		String title = ((TextView) activity().findViewById(R.id.track_title)).getText().toString();
		assertTrue(title.length() > 0);
		controller.recreate();
		deliver();
		assertNotNull(activity().getPreferences(Context.MODE_PRIVATE).getString("playerState", null));
		assertEquals(title, ((TextView) activity().findViewById(R.id.track_title)).getText().toString());
		assertEquals(View.VISIBLE, activity().findViewById(R.id.pause).getVisibility());
		assertEquals(2, ((RecyclerView) activity().findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertTrue(service.isPlaying());
	}
}
