/*
 * Selects track info (group 6) straight through onContextItemSelected on each screen, checks that
 * progress dialog 3 is showing, then polls until info dialog 2 shows and dialog 3 is gone. Tags
 * are faked in ShadowMediaMetadataRetriever under the DataSource that the screen will use, so each
 * key must match that screen's data source exactly. Live-stream figures come from a /7.html
 * handler added to the shared MediaServer. tearDown stops the server and resets DataSource, so one
 * test's keys and transform don't reach the next.
 */
package com.mivorio.dev872461.app1010509;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** The context menu's "Track info" on the four screens, as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoScreensTest
{
	/**
	 * The expected texts join their lines with the platform separator.
	 */
	private static final String NL = System.getProperty("line.separator");
	/**
	 * JUnit makes a new instance for each test, so each test gets a fresh host.
	 */
	private final ServiceHost host = new ServiceHost();
	private MediaServer server;
	private ActivityController<? extends Activity> controller;

	@Before
	public void setUp() throws Exception
	{
		server = MediaServer.start(host.app);
	}

	@After
	public void tearDown()
	{
		server.close();
		// Clears the file-descriptor transform and the keyed data that the tests set.
		DataSource.reset();
	}

	private <T extends Activity> T open(Class<T> type)
	{
		controller = Robolectric.buildActivity(type).setup();
		host.run();
		return type.cast(controller.get());
	}

	/** Picks "Track info" (group 6) for a track: the progress dialog shows, then the info dialog replaces it. */
	private Dialog trackInfo(Activity screen, int track) throws InterruptedException
	{
		// The item id carries the row position, and group 6 selects track info.
		RoboMenuItem item = new RoboMenuItem(track);
		item.setGroupId(6);
		assertTrue(screen.onContextItemSelected(item));
		assertTrue(shadowOf(screen).getDialogById(3).isShowing());
		return waitForInfo(screen);
	}

	private Dialog waitForInfo(Activity screen) throws InterruptedException
	{
		// The info arrives asynchronously, so the loop polls against a 10 s deadline, running the
		// host on each pass to deliver what was started.
		long end = System.currentTimeMillis() + 10000;
		Dialog info;
		while ((info = shadowOf(screen).getDialogById(2)) == null || !info.isShowing()) {
			assertTrue("no track info dialog", System.currentTimeMillis() < end);
			host.run();
			Thread.sleep(5);
		}
		// The progress dialog must be gone once the info shows.
		assertNull(shadowOf(screen).getDialogById(3));
		return info;
	}

	/** The text of a section of the info dialog, null when the section is hidden. */
	private static String text(Dialog info, int id)
	{
		TextView view = (TextView) info.findViewById(id);
		// A hidden section returns null, so a hidden field is told apart from an empty one.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private static void tag(DataSource source, String title, String album, String artist, String year)
	{
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, title);
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, year);
	}

	private DataSource asset(String file) throws IOException
	{
		// Built the same way the screen's own descriptor of the asset is, so both map to the same
		// key.
		try (AssetFileDescriptor fd = host.app.getAssets().openFd("Audio570556/playlist_0/" + file)) {
			return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		}
	}

	/** Serves the stream server's status page; like such a server, it shows its figures to a browser only. */
	private void statusPage(final AtomicInteger requests, final String body)
	{
		server.http.createContext("/7.html", exchange -> {
			requests.incrementAndGet();
			byte[] page = body.getBytes("UTF-8");
			// Only requests whose User-Agent starts with Mozilla get the page; with an empty body,
			// every request gets a 404 without content.
			boolean shown = !body.isEmpty() && exchange.getRequestHeaders().getFirst("User-Agent").startsWith("Mozilla");
			exchange.sendResponseHeaders(shown ? 200 : 404, shown ? page.length : -1);
			if (shown) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(page);
				}
			}
			exchange.close();
		});
	}

	@Test
	public void bundledTrackShowsItsTagsAndOneThatCantBeReadShowsItsInfoWithout() throws Exception
	{
		// The screen opens its own descriptor of the asset; both are known by the asset's place in the package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Through the transform above, this key is "asset@" plus the asset's offset.
		tag(asset("morning.wav"), "Morning Tone", "Tones", "Mivorio", "2020");
		// Reading this asset's tags throws, which the dialog must survive.
		ShadowMediaMetadataRetriever.addException(asset("evening.wav"), new IllegalArgumentException("not audio"));
		Audio570556 screen = open(Audio570556.class);

		Dialog info = trackInfo(screen, 0);
		assertEquals("Morning Tone", text(info, R.id.title_text));
		assertEquals("Mivorio", text(info, R.id.artist_text));
		assertEquals("Tones", text(info, R.id.album_text));
		assertEquals("2020", text(info, R.id.year_text));
		// A bundled track has no status figures, so that section is hidden.
		assertNull(text(info, R.id.shoutcast_text));
		assertEquals("A bundled tone at 440 Hz", text(info, R.id.description_text));

		// button1 is the dialog's positive button.
		info.findViewById(android.R.id.button1).performClick();
		// Robolectric's showDialog prepares only a dialog it creates; the platform prepares it on every show.
		screen.removeDialog(2);
		info = trackInfo(screen, 1);
		// With no readable tags, the title is the track's own name and the tag sections are
		// hidden.
		assertEquals("Evening", text(info, R.id.title_text));
		assertNull(text(info, R.id.artist_text));
		assertNull(text(info, R.id.album_text));
		assertNull(text(info, R.id.year_text));
		assertEquals("A bundled tone at 330 Hz", text(info, R.id.description_text));
		// A failed tag read produces no toast.
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void remoteTrackShowsItsTagsFromTheServer() throws Exception
	{
		// The key is the track's URL with empty headers, which must match how the screen sets its
		// data source.
		tag(DataSource.toDataSource(server.url + "audio/two.wav", new HashMap<String, String>()), "Second", "Remote Album", "Remote Band", "2019");
		Dialog info = trackInfo(open(Audio570558.class), 1);
		assertEquals("Second", text(info, R.id.title_text));
		assertEquals("Remote Band", text(info, R.id.artist_text));
		assertEquals("Remote Album", text(info, R.id.album_text));
		assertEquals("2019", text(info, R.id.year_text));
		assertEquals("The second remote track", text(info, R.id.description_text));
	}

	@Test
	public void podcastEpisodeShowsItsTagsFromTheServer() throws Exception
	{
		// With no title tag, the episode's own title is shown; with no year tag, the year section
		// is hidden.
		tag(DataSource.toDataSource(server.url + "audio/episode2.wav", new HashMap<String, String>()), null, "Test Podcast", "Test Author", null);
		Dialog info = trackInfo(open(Audioplayer_1606995202_febce7413b.class), 1);
		assertEquals("Episode 2", text(info, R.id.title_text));
		assertEquals("Test Author", text(info, R.id.artist_text));
		assertEquals("Test Podcast", text(info, R.id.album_text));
		assertNull(text(info, R.id.year_text));
		assertEquals("The second episode", text(info, R.id.description_text));
	}

	@Test
	public void liveStreamShowsTheFiguresOfItsStatusPageAcrossARotation() throws Exception
	{
		// Fields in order: 3 listeners, status 1, peak 7, max 50, 2 unique, 64 kbps, song "Live
		// Show", as traced in the figures below.
		statusPage(new AtomicInteger(), "<html><body>3,1,7,50,2,64,Live Show</body></html>");
		Dialog info = trackInfo(open(Audio570562.class), 0);
		String figures = "Status: online" + NL + "Listeners: 3 (2 unique)" + NL + "Peak listeners: 7" + NL
				+ "Max listeners: 50" + NL + "Bitrate: 64 kbps";
		// The title line is the stream's name, a blank line, then the current song.
		assertEquals("Live" + NL + NL + "Live Show", text(info, R.id.title_text));
		assertEquals(figures, text(info, R.id.shoutcast_text));
		assertNull(text(info, R.id.artist_text));
		assertEquals("The live stream", text(info, R.id.description_text));

		// A rotation. Robolectric's showDialog keeps the dialog out of the activity's managed dialogs,
		// so their saved record is added as Activity.onSaveInstanceState writes it.
		Bundle state = new Bundle();
		// Pause, save and destroy, the order the platform follows when it recreates a screen.
		controller.pause();
		controller.saveInstanceState(state);
		Bundle dialogs = new Bundle();
		dialogs.putIntArray("android:savedDialogIds", new int[] { 2 });
		dialogs.putBundle("android:dialog_2", info.onSaveInstanceState());
		state.putBundle("android:savedDialogs", dialogs);
		controller.stop().destroy();
		// Clears the shadow's latest dialog, so the dialog found after restoring is the one
		// rebuilt from the saved state.
		ShadowDialog.reset();
		// The saved state goes to the new activity, which restores dialog 2 from it.
		controller = Robolectric.buildActivity(Audio570562.class).setup(state);
		host.run();

		info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Live" + NL + NL + "Live Show", text(info, R.id.title_text));
		assertEquals(figures, text(info, R.id.shoutcast_text));
		assertEquals("The live stream", text(info, R.id.description_text));
	}

	@Test
	public void liveStreamWhosePageFailsShowsItsInfoWithoutFiguresAndIsNotAskedAgain() throws Exception
	{
		AtomicInteger requests = new AtomicInteger();
		// An empty body makes every status request fail with 404.
		statusPage(requests, "");
		Audio570562 screen = open(Audio570562.class);
		Dialog info = trackInfo(screen, 0);
		assertEquals("Live", text(info, R.id.title_text));
		assertNull(text(info, R.id.shoutcast_text));
		assertEquals("The live stream", text(info, R.id.description_text));
		// One lookup makes exactly one request.
		assertEquals(1, requests.get());

		info.findViewById(android.R.id.button1).performClick();
		screen.removeDialog(2);
		info = trackInfo(screen, 0);
		assertEquals("Live", text(info, R.id.title_text));
		assertNull(text(info, R.id.shoutcast_text));
		// The second lookup asks the page nothing more, so the failure is remembered for the
		// stream.
		assertEquals(1, requests.get());
		// A failed status page produces no toast.
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
