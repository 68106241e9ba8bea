/*
 * Drives the Audioplayer_1606995202_febce7413b screen, which lists the episodes of a podcast feed
 * from a local media server and plays them with the real AudioService through a ServiceHost. The
 * parsed playlist is written to a JSON file in the app's files directory, and a later start reads
 * that file instead of the server; the playlist manager's status records which path was taken.
 * setUp starts the server and opens the screen, and tearDown closes the server.
 */
package com.mivorio.dev872461.app1010509;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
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

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** The jobs of the screen Audioplayer_1606995202_febce7413b: an expandable podcast feed. */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerScreenTest
{
	/**
	 * Name of the saved playlist file in the files directory; the refresh test deletes it and
	 * waits for it to come back.
	 */
	private static final String FILE = "Audioplayer_1606995202_febce7413b_playlist.json";
	private final ServiceHost host = new ServiceHost();
	private MediaServer server;
	private ActivityController<Audioplayer_1606995202_febce7413b> controller;

	@Before
	public void setUp() throws Exception
	{
		server = MediaServer.start(host.app);
		controller = host.open(Audioplayer_1606995202_febce7413b.class);
	}

	@After
	public void tearDown()
	{
		server.close();
	}

	private RecyclerView list()
	{
		return (RecyclerView) host.view(R.id.recycler);
	}

	@Test
	public void opensWithTheFeedsEpisodes()
	{
		AudioListAdapter adapter = (AudioListAdapter) list().getAdapter();
		assertEquals(2, adapter.getItemCount());
		assertEquals("Episode 1", ((AudioItem) adapter.getItem(0)).title);
		// Episode uris are resolved against the server, so the second one is server.url followed
		// by audio/episode2.wav.
		assertEquals(server.url + "audio/episode2.wav", ((AudioItem) adapter.getItem(1)).uri);
		assertEquals(host.app.getString(R.string.no_track), host.text(R.id.track_title));
	}

	@Test
	public void tapOnARowPlaysIt()
	{
		host.tapRow(1);
		assertTrue(host.audio.isPlaying());
		assertEquals("Episode 2", host.audio.getCurrentItem().title);
		assertTrue(host.visible(R.id.pause));
		assertEquals(View.GONE, host.view(R.id.play).getVisibility());
		assertEquals("1:00", host.text(R.id.time_total));
		// The playback notification opens this screen.
		Notification playing = shadowOf(host.audio).getLastForegroundNotification();
		assertEquals(Audioplayer_1606995202_febce7413b.class.getName(), shadowOf(playing.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void playPauseAndStop()
	{
		host.click(R.id.play);
		assertTrue(host.audio.isPlaying());
		host.click(R.id.pause);
		assertTrue(host.audio.isPaused());
		assertTrue(host.visible(R.id.play));
		host.click(R.id.play);
		assertTrue(host.audio.isPlaying());
		host.click(R.id.stop);
		assertTrue(host.audio.isStopped());
		assertEquals("0:00", host.text(R.id.time_current));
	}

	@Test
	public void nextAndPrevious()
	{
		host.tapRow(0);
		host.click(R.id.next);
		assertEquals("Episode 2", host.audio.getCurrentItem().title);
		host.click(R.id.prev);
		assertEquals("Episode 1", host.audio.getCurrentItem().title);
		assertTrue(host.audio.isPlaying());
	}

	@Test
	public void aRefreshOntoANewEpisodeOnTopKeepsThePlayingOneMarked() throws Exception
	{
		host.tapRow(0);
		String feed;
		try (InputStream in = getClass().getResourceAsStream("/media/feeds/podcast.xml")) {
			// replaceFirst puts a new item ahead of the first existing one, so Episode 3 lands at
			// position 0 and the old episodes move down one.
			feed = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceFirst("<item>",
					"<item><title>Episode 3</title><enclosure url=\"../audio/three.wav\" type=\"audio/wav\"/></item><item>");
		}
		// The changed feed is served at the feed's path so that the refresh picks it up.
		server.http.createContext("/feeds/podcast.xml", exchange -> {
			byte[] body = feed.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		host.menu(R.id.refresh);
		assertEquals("Episode 3", ((AudioItem) ((AudioListAdapter) list().getAdapter()).getItem(0)).title);
		// The playing Episode 1 moved to row 1 and its mark moved with it, and next then follows
		// the new order to Episode 2.
		assertTrue(host.marked(1) && !host.marked(0));
		host.assertPlaying("Episode 1");
		host.click(R.id.next);
		host.assertPlaying("Episode 2");
	}

	@Test
	public void seekBarSeeks()
	{
		host.tapRow(0);
		SeekBar bar = (SeekBar) host.view(R.id.seekbar);
		// The bar's maximum is the track length in milliseconds, 60000 for one minute. Progress
		// 30000 is shown as 0:30, and the position is checked to within 1000 ms.
		assertEquals(60000, bar.getMax());
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
		host.run();
		assertEquals(30000, host.audio.getCurrentPosition(), 1000);
		assertEquals("0:30", host.text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatAreKept()
	{
		host.click(R.id.indicator_shuffle);
		assertEquals(host.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		host.click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
		host.menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
		host.menu(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", host.pref("PLAYLIST_MODE"));
		// Both modes are saved by enum name, and the menu's last choices are the ones stored.
		assertEquals("ALL_TRACKS", host.pref("REPEAT_MODE"));
	}

	@Test
	public void shareSendsWhatIsPlaying()
	{
		host.tapRow(0);
		host.menu(R.id.share);
		Intent sent = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		String text = sent.getStringExtra(Intent.EXTRA_TEXT);
		// The text has to contain the episode title and end with its remote uri.
		assertTrue(text, text.contains("Episode 1") && text.endsWith(server.url + "audio/episode1.wav"));
	}

	@Test
	public void goToCurrentTrackScrollsToIt()
	{
		host.menu(R.id.goto_current_track);
		assertEquals(host.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		host.tapRow(1);
		ShadowToast.reset();
		// A list one pixel high shows one row: the one it scrolled to.
		list().setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
		host.menu(R.id.goto_current_track);
		assertNull(ShadowToast.getLatestToast());
		// host.list(1) reads the recycler again after the one-pixel layout, and the only visible
		// row is the one scrolled to.
		assertEquals(1, ((LinearLayoutManager) host.list(1).getLayoutManager()).findFirstVisibleItemPosition());
	}

	@Test
	public void refreshExpandsAndSavesAndAFreshSaveIsLoadedNextTime() throws Exception
	{
		File saved = new File(host.app.getFilesDir(), FILE);
		// The delete only succeeds if the file exists, which shows that opening the screen in
		// setUp had already written it.
		assertTrue(saved.delete());
		// The click goes through the shadow without running posted work, so the refresh action
		// view can be seen expanded before host.run() finishes the refresh and collapses it.
		shadowOf(controller.get()).clickMenuItem(R.id.refresh);
		MenuItem refresh = shadowOf(controller.get()).getOptionsMenu().findItem(R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());
		host.run();
		assertFalse(refresh.isActionViewExpanded());
		assertTrue(saved.exists());
		assertEquals(2, list().getAdapter().getItemCount());

		// The next start reads the fresh file and asks the server for nothing.
		controller.pause().stop().destroy();
		host.run();
		// With the server closed, any fetch would fail, so the two items after reopening can only
		// come from the saved file.
		server.close();
		controller = host.open(Audioplayer_1606995202_febce7413b.class);
		assertEquals(2, list().getAdapter().getItemCount());
		// readStatus reports SAVED, which shows the manager loaded the file rather than the feed.
		assertEquals(PlaylistStatus.SAVED, Audioplayer_1606995202_febce7413b_PlaylistManager.readStatus(controller.get()));
	}

	@Test
	public void rotationKeepsTheListAndPlayback()
	{
		host.tapRow(1);
		String title = host.text(R.id.track_title);
		// The new activity must show the list and the playing track again from the service, which
		// kept playing through the recreation.
		controller.recreate();
		host.run();
		assertEquals(2, list().getAdapter().getItemCount());
		assertTrue(host.audio.isPlaying());
		assertEquals(title, host.text(R.id.track_title));
		assertTrue(host.visible(R.id.pause));
		assertEquals("Episode 2", host.audio.getCurrentItem().title);
	}
}
