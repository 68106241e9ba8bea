package com.mivorio.dev872461.app1010509;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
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
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** The jobs of the screen Audioplayer_1606995202_febce7413b: an expandable podcast feed. */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerScreenTest
{
	private static final String FILE = "Audioplayer_1606995202_febce7413b_playlist.json";
	private Context context;
	private MediaServer server;
	private AudioService service;
	private ActivityController<Audioplayer_1606995202_febce7413b> controller;
	private Audioplayer_1606995202_febce7413b activity;
	private int startId;

	@Before
	public void setUp() throws Exception
	{
		context = RuntimeEnvironment.getApplication();
		server = MediaServer.start(context);
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		service = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(context, AudioService.class), service.onBind(new Intent(context, AudioService.class)));
		open();
	}

	@After
	public void tearDown()
	{
		server.close();
	}

	/** Starts the screen and runs the services it starts until it settles. */
	private void open()
	{
		controller = Robolectric.buildActivity(Audioplayer_1606995202_febce7413b.class).setup();
		activity = controller.get();
		runServices();
	}

	/** Delivers the intents the screen started to the services, as the system would. */
	private void runServices()
	{
		for (int n = 0; n < 100; n++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (intent == null) {
				break;
			}
			String name = intent.getComponent().getClassName();
			if (name.equals(AudioService.class.getName())) {
				service.onStartCommand(intent, 0, ++startId);
			} else if (name.equals(Audioplayer_1606995202_febce7413b_PlaylistManager.class.getName())) {
				Robolectric.buildIntentService(Audioplayer_1606995202_febce7413b_PlaylistManager.class, intent)
						.create().get().onHandleIntent(intent);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int id)
	{
		activity.findViewById(id).performClick();
		runServices();
	}

	private void menu(int id)
	{
		shadowOf(activity).clickMenuItem(id);
		runServices();
	}

	private RecyclerView list()
	{
		return (RecyclerView) activity.findViewById(R.id.recycler);
	}

	private String text(int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Lays the list out at the given height, so that its rows exist. */
	private RecyclerView layOut(int height)
	{
		RecyclerView list = list();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, height);
		return list;
	}

	private void playRow(int position)
	{
		layOut(800).findViewHolderForAdapterPosition(position).itemView.performClick();
		runServices();
	}

	@Test
	public void opensWithTheFeedsEpisodes()
	{
		AudioListAdapter adapter = (AudioListAdapter) list().getAdapter();
		assertEquals(2, adapter.getItemCount());
		assertEquals("Episode 1", ((AudioItem) adapter.getItem(0)).title);
		assertEquals(server.url + "audio/episode2.wav", ((AudioItem) adapter.getItem(1)).uri);
		assertEquals(context.getString(R.string.no_track), text(R.id.track_title));
	}

	@Test
	public void tapOnARowPlaysIt()
	{
		playRow(1);
		assertTrue(service.isPlaying());
		assertEquals("Episode 2", service.getCurrentItem().title);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		assertEquals("1:00", text(R.id.time_total));
	}

	@Test
	public void playPauseAndStop()
	{
		click(R.id.play);
		assertTrue(service.isPlaying());
		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(service.isPlaying());
		click(R.id.stop);
		assertTrue(service.isStopped());
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void nextAndPrevious()
	{
		playRow(0);
		click(R.id.next);
		assertEquals("Episode 2", service.getCurrentItem().title);
		click(R.id.prev);
		assertEquals("Episode 1", service.getCurrentItem().title);
		assertTrue(service.isPlaying());
	}

	@Test
	public void seekBarSeeks()
	{
		playRow(0);
		SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
		assertEquals(60000, bar.getMax());
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30000, service.getCurrentPosition(), 1000);
		assertEquals("0:30", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatAreKept()
	{
		click(R.id.indicator_shuffle);
		assertEquals(context.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		menu(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", context.getSharedPreferences("com.mivorio.dev872461.app1010509.AudioActivity", 0)
				.getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", context.getSharedPreferences("com.mivorio.dev872461.app1010509.AudioActivity", 0)
				.getString("REPEAT_MODE", null));
	}

	@Test
	public void shareSendsWhatIsPlaying()
	{
		playRow(0);
		menu(R.id.share);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		String text = sent.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("Episode 1") && text.endsWith(server.url + "audio/episode1.wav"));
	}

	@Test
	public void goToCurrentTrackScrollsToIt()
	{
		menu(R.id.goto_current_track);
		assertEquals(context.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		playRow(1);
		ShadowToast.reset();
		// A list one pixel high shows one row: the one it scrolled to.
		list().setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
		menu(R.id.goto_current_track);
		assertNull(ShadowToast.getLatestToast());
		assertEquals(1, ((LinearLayoutManager) layOut(1).getLayoutManager()).findFirstVisibleItemPosition());
	}

	@Test
	public void refreshExpandsAndSavesAndAFreshSaveIsLoadedNextTime() throws Exception
	{
		File saved = new File(context.getFilesDir(), FILE);
		assertTrue(saved.delete());
		shadowOf(activity).clickMenuItem(R.id.refresh);
		MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());
		runServices();
		assertFalse(refresh.isActionViewExpanded());
		assertTrue(saved.exists());
		assertEquals(2, list().getAdapter().getItemCount());

		// The next start reads the fresh file and asks the server for nothing.
		controller.pause().stop().destroy();
		runServices();
		server.close();
		open();
		assertEquals(2, list().getAdapter().getItemCount());
		assertEquals(PlaylistStatus.SAVED, Audioplayer_1606995202_febce7413b_PlaylistManager.readStatus(activity));
	}

	@Test
	public void rotationKeepsTheListAndPlayback()
	{
		playRow(1);
		String title = text(R.id.track_title);
		controller.recreate();
		activity = controller.get();
		runServices();
		assertEquals(2, list().getAdapter().getItemCount());
		assertTrue(service.isPlaying());
		assertEquals(title, text(R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals("Episode 2", service.getCurrentItem().title);
	}
}
