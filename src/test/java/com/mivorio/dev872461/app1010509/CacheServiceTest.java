/*
 * Tests the audio cache service end to end against a local media server, with Robolectric running
 * the service lifecycle. Each test starts the service with intents, and pump() then runs the
 * helper services by hand and idles the main looper. A local broadcast receiver records every
 * cache broadcast in order, so that actions() can compare the sequence of outcomes. Some tests
 * reach the service through its binder, as the screens do, to cancel a download or switch cache
 * files. Others read an AudioCacheMap straight from disk to check what was written.
 */
package com.mivorio.dev872461.app1010509;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService driven by its start intents (and, where the screens bind, by its own
 * methods); the helper services it starts are run from the recorded start intents: the
 * downloader's cancels first (its onStartCommand), then each onHandleIntent in order.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest {

	/**
	 * Prefix of the cache's action and broadcast names; the helpers build full names by appending
	 * to it.
	 */
	private static final String PKG = "com.mivorio.dev872461.app1010509.";

	private Application app;
	private MediaServer server;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	private FileDownloader downloader;
	/**
	 * Every broadcast the recorder got, in arrival order, including the STATUS_CHANGE ones that
	 * actions() leaves out.
	 */
	private final List<Intent> received = new ArrayList<>();
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// LocalBroadcastManager is a process singleton: a fresh one per test
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		// Once the field is null, getInstance builds a new manager, so receivers registered by
		// earlier tests no longer hear this test's broadcasts.
		instance.set(null, null);
		server = MediaServer.start(app);
		// Caching is on for every test; the test that needs it off turns it off itself.
		setCacheEnabled(true);
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR",
				"SAVED", "LOADED", "STATUS_CHANGE"}) {
			filter.addAction(PKG + "AudioCache.broadcast." + action);
		}
		// Every category of an intent has to appear in the filter for it to match, so broadcasts
		// that carry CATEGORY_DEFAULT still reach the recorder.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
		// create() runs only onCreate, and each test then delivers its start intents itself.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	@After
	public void tearDown() {
		server.close();
	}

	private void setCacheEnabled(boolean enabled) {
		// commit writes synchronously, so the service reads the new value on its next start.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(CacheSettings.KEY_CACHE_ENABLED, enabled).commit();
	}

	private String uri(String file) {
		return server.url + file;
	}

	private void start(String action, String fromUri) {
		// The data uri is left null. Only the action, the component and EXTRA_FROM_URI are set,
		// and fromUri may be null for save and load.
		Intent intent = new Intent(PKG + "AudioCache.action." + action, null, app, AudioCacheService.class);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
		start(intent);
	}

	private void start(Intent intent) {
		// Every start uses startId 1, and pump() then runs whatever work the start set off.
		controller.withIntent(intent).startCommand(0, 1);
		pump();
	}

	/** Runs the helper services that were started, and the main looper, until nothing is left. */
	private void pump() {
		// At most 50 rounds, so helpers that keep starting each other cannot loop forever. Each
		// round idles the looper, drains the started services and runs them, and the loop returns
		// on the first round that finds none.
		for (int round = 0; round < 50; round++) {
			shadowOf(getMainLooper()).idle();
			List<Intent> started = new ArrayList<>();
			// All the queued intents are drained before any of them runs, so anything started
			// while they are handled waits for the next round.
			for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
				started.add(next);
			}
			if (started.isEmpty()) {
				return;
			}
			// First pass: downloader intents that carry an action go through onStartCommand before
			// any onHandleIntent runs, so a cancel queued in the same round is seen before the
			// download it names starts.
			for (Intent intent : started) {
				if (FileDownloader.class.getName().equals(intent.getComponent().getClassName())) {
					// One downloader is kept for the whole test, so whatever onStartCommand
					// records is seen by later onHandleIntent calls on that same instance.
					if (downloader == null) {
						downloader = Robolectric.buildService(FileDownloader.class).create().get();
					}
					if (intent.getAction() != null) {
						downloader.onStartCommand(intent, 0, 1);
					}
				}
			}
			// Second pass: each helper's onHandleIntent runs on this thread in start order. The
			// loader, saver and updater get a fresh instance for each intent, built with that
			// intent.
			for (Intent intent : started) {
				String name = intent.getComponent().getClassName();
				if (FileDownloader.class.getName().equals(name)) {
					downloader.onHandleIntent(intent);
				} else if (AudioCacheLoader.class.getName().equals(name)) {
					Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
				} else if (AudioCacheSaver.class.getName().equals(name)) {
					Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
				} else if (AudioCacheUpdater.class.getName().equals(name)) {
					Robolectric.buildService(AudioCacheUpdater.class, intent).create().get().onHandleIntent(intent);
				}
			}
		}
	}

	private void await(BooleanSupplier condition) throws InterruptedException {
		// Checks for up to 5 seconds, sleeping 10 ms and pumping between checks, for work that
		// ends off the test thread; the final assert fails the test if time runs out.
		for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
			Thread.sleep(10);
			pump();
		}
		assertTrue(condition.getAsBoolean());
	}

	private List<String> actions() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : received) {
			// STATUS_CHANGE is dropped and the rest are cut to their suffix, so PKG +
			// "AudioCache.broadcast.DOWNLOADED" becomes DOWNLOADED.
			if (!intent.getAction().endsWith("STATUS_CHANGE")) {
				actions.add(intent.getAction().substring((PKG + "AudioCache.broadcast.").length()));
			}
		}
		return actions;
	}

	private Intent last(String action) {
		// Keeps overwriting so that the latest match wins, and returns null if none arrived.
		Intent found = null;
		for (Intent intent : received) {
			if (intent.getAction().equals(PKG + "AudioCache.broadcast." + action)) {
				found = intent;
			}
		}
		return found;
	}

	private byte[] resource(String path) throws Exception {
		try (InputStream in = getClass().getResourceAsStream("/media/" + path)) {
			return in.readAllBytes();
		}
	}

	private AudioCacheService bind() {
		// Reaches the service the way a bound screen does: the binder is a ServiceBinder, and its
		// serviceRef holds the service.
		return (AudioCacheService) ((ServiceBinder) service.onBind(new Intent(app, AudioCacheService.class))).serviceRef.get();
	}

	@Test
	public void downloadCachesTrackAndAutoplays() throws Exception {
		String track = uri("audio/one.wav");
		// The autoplay intent is a broadcast with a test-only action, so how often it is sent can
		// be counted among the app's broadcasts.
		PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		Intent download = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
				.putExtra(AudioCacheService.EXTRA_FROM_URI, track)
				.putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
				.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, play);
		start(download);

		assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), actions());
		String path = service.getItemPath(track);
		assertEquals(path, last("DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		// The cached file sits under the cache path and holds exactly the bytes of the test
		// resource.
		assertTrue(path.startsWith(service.getCachePath() + "/"));
		assertArrayEquals(resource("audio/one.wav"), Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.isCached(track));
		assertTrue(service.getItem(track).downloaded);
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(track).state);
		assertEquals(1, shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> "test.PLAY".equals(i.getAction())).count());
		// The foreground notification has been removed once the download ended.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	/** Already cached and cache-off both answer at once and leave no Downloading notification. */
	@Test
	public void alreadyCachedAndCacheOffStayOutOfForeground() throws Exception {
		String track = uri("audio/two.wav");
		start("DOWNLOAD", track);
		// Clearing the record means the assertions that follow see only the second request.
		received.clear();

		start("DOWNLOAD", track);
		assertEquals(List.of("ALREADY_IN_CACHE"), actions());
		assertEquals(service.getItemPath(track), last("ALREADY_IN_CACHE").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertTrue(shadowOf(service).isForegroundStopped());

		// a cached item whose file is gone is downloaded again
		assertTrue(new File(service.getItemPath(track)).delete());
		received.clear();
		start("DOWNLOAD", track);
		assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), actions());

		// With caching off, both a new download and a delete do nothing: there is no broadcast, no
		// item for three.wav, and the file for two.wav stays.
		setCacheEnabled(false);
		received.clear();
		start("DOWNLOAD", uri("audio/three.wav"));
		start("DELETE", track);
		assertEquals(List.of(), actions());
		assertFalse(service.hasItem(uri("audio/three.wav")));
		assertTrue(new File(service.getItemPath(track)).exists());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void refusedDownloadsEndInError() throws Exception {
		// A page served as text/html with status 200 has to be refused just as a 404 is, and the
		// error message names the cause, text/html or 404.
		server.http.createContext("/page.html", exchange -> {
			byte[] body = "<html></html>".getBytes();
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		for (String file : new String[] {"audio/missing.wav", "page.html"}) {
			String track = uri(file);
			received.clear();
			start("DOWNLOAD", track);

			assertEquals(List.of("DOWNLOADING", "ERROR"), actions());
			Intent error = last("ERROR");
			assertEquals(track, error.getStringExtra(AudioCacheService.EXTRA_FILE));
			assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE),
					error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains(file.endsWith("html") ? "text/html" : "404"));
			assertEquals(CacheItem.CacheState.ERROR, service.getItem(track).state);
			assertFalse(service.isCached(track));
			// Neither refusal leaves a partial file in the cache directory.
			assertEquals(0, new File(service.getCachePath()).list().length);
			assertTrue(shadowOf(service).isForegroundStopped());
		}
	}

	/** Cancel (the screens' bound call) stops a queued download with one CANCELLED; a later request runs. */
	@Test
	public void cancelledDownloadLeavesNoFile() throws Exception {
		String track = uri("audio/three.wav");
		// The start is not pumped, so the download is still queued when the bound cancel arrives.
		controller.withIntent(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
				.putExtra(AudioCacheService.EXTRA_FROM_URI, track)).startCommand(0, 1);
		Thread.sleep(2);
		bind().cancelDownload(track);
		pump();

		// CANCELLED is not among the recorded actions, so the empty list shows that neither
		// DOWNLOADING nor DOWNLOADED was sent.
		assertEquals(List.of(), actions());
		assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(track).state);
		assertEquals(0, new File(service.getCachePath()).list().length);
		assertTrue(shadowOf(service).isForegroundStopped());

		Thread.sleep(2);
		// After the cancel, the same uri can be requested again and completes normally.
		start("DOWNLOAD", track);
		assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), actions());
	}

	@Test
	public void deleteRemovesFile() throws Exception {
		String track = uri("audio/one.wav");
		start("DOWNLOAD", track);
		String path = service.getItemPath(track);
		received.clear();

		start("DELETE", track);
		// The delete ends asynchronously, so await keeps pumping until DELETED has arrived.
		await(() -> last("DELETED") != null);
		assertEquals(track, last("DELETED").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertEquals(path, last("DELETED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(track));
		// The item stays in the map, reset to READY, while isCached turns false.
		assertEquals(CacheItem.CacheState.READY, service.getItem(track).state);

		// a delete that ends after the service is destroyed still removes the file
		start("DOWNLOAD", track);
		// This delete is neither pumped nor awaited before destroy, so await can only watch the
		// file itself, pumping as it goes.
		controller.withIntent(new Intent(AudioCacheService.ACTION_DELETE, null, app, AudioCacheService.class)
				.putExtra(AudioCacheService.EXTRA_FROM_URI, track)).startCommand(0, 1);
		controller.destroy();
		await(() -> !new File(path).exists());
		// One more idle runs any work the finished delete posted to the main looper before the
		// test ends.
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void saveAndLoadAcrossInstances() throws Exception {
		String track = uri("audio/two.wav");
		start("DOWNLOAD", track);
		start(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class)
				.putExtra(AudioCacheService.EXTRA_FILENAME, "cache_test.dat"));
		// SAVED echoes the file name that EXTRA_FILENAME gave, and the file appears among the
		// app's files.
		assertEquals("cache_test.dat", last("SAVED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
		assertTrue(app.getFileStreamPath("cache_test.dat").exists());
		controller.destroy();
		pump();

		// a new process: nothing in memory, a new service that the screens bind and switch
		AudioCacheService.registerCache("cache_test.dat", null);
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		bind().switchFile("cache_test.dat");
		pump();
		assertEquals("cache_test.dat", last("LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
		assertTrue(service.isCached(track));
		assertTrue(new File(service.getItemPath(track)).exists());

		received.clear();
		// The PAUSED state has to survive a save and a reload, and reading the file into a
		// separate AudioCacheMap checks what actually reached disk.
		service.setStatus(track, CacheItem.CacheState.PAUSED);
		start("SAVE_CACHE", null);
		start("LOAD_CACHE", null);
		// With a null uri, save and load act on the current cache file.
		assertEquals(List.of("SAVED", "LOADED"), actions());
		AudioCacheMap saved = new AudioCacheMap();
		saved.load(app, "cache_test.dat", new CancellableCacheTask());
		assertEquals(CacheItem.CacheState.PAUSED, saved.getStatus(track));
		assertTrue(service.isCached(track));

		// a load overtaken by a switch to a file already in memory leaves that file loadable
		AudioCacheService.registerCache("other_test.dat", new AudioCacheMap());
		// The load is not pumped, so the switch overtakes it while it is still queued.
		controller.withIntent(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, app, AudioCacheService.class)).startCommand(0, 1);
		bind().switchFile("other_test.dat");
		pump();
		bind().switchFile("cache_test.dat");
		received.clear();
		start("LOAD_CACHE", null);
		// A single LOAD_CACHE start produces SAVED before LOADED, so the load writes the current
		// map out before it reads the file.
		assertEquals(List.of("SAVED", "LOADED"), actions());
		assertEquals("cache_test.dat", last("LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
	}

	/** A download that ends after a switch to another cache file is written into its own file by the updater. */
	@Test
	public void updaterRecordsDownloadInItsCacheFile() throws Exception {
		String track = uri("audio/one.wav");
		AudioCacheService bound = bind();
		bound.switchFile("first.dat");
		// The pump makes first.dat the current file before the download is started.
		pump();
		controller.withIntent(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
				.putExtra(AudioCacheService.EXTRA_FROM_URI, track)).startCommand(0, 1);
		// The download was started while first.dat was current but has not run yet, and switching
		// to second.dat now leaves the finished download belonging to first.dat.
		bound.switchFile("second.dat");
		received.clear();
		pump();

		assertEquals(track, last("DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		// The current map, second.dat, never gets the item, and reading first.dat from disk shows
		// the download was recorded there as DOWNLOADED.
		assertFalse(service.hasItem(track));
		AudioCacheMap first = new AudioCacheMap();
		first.load(app, "first.dat", new CancellableCacheTask());
		assertTrue(first.isCached(track));
		assertEquals(CacheItem.CacheState.DOWNLOADED, first.getStatus(track));
		assertTrue(new File(first.getItemPath(track)).exists());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	/** The map holds at most its size: the oldest item goes, its file is deleted and the map listener is told. */
	@Test
	public void fullMapDropsOldestItemAndItsFile() throws Exception {
		List<String> deleted = new ArrayList<>();
		// The map holds two items, and its listener records the key and the success flag for every
		// file it removes.
		AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
		for (String key : new String[] {"a", "b", "c"}) {
			// Each key gets a file name, is marked cached and gets a real empty file under the
			// cache path, so an eviction has a file to delete.
			map.setFileName(key, map.createFileName(key));
			map.setCached(key, true);
			File file = new File(map.getItemPath(key));
			file.getParentFile().mkdirs();
			assertTrue(file.createNewFile());
		}
		// Adding c, the third item, evicts a, the oldest one, and its file is deleted with success
		// true while the file for b stays.
		assertEquals(List.of("a true"), deleted);
		assertFalse(map.hasItem("a"));
		assertFalse(new File(map.getCachePath(), map.createFileName("a")).exists());
		assertTrue(new File(map.getItemPath("b")).exists());
	}
}
