/*
 * Runs the generated playlist manager IntentServices directly: loading a saved playlist file with
 * its freshness status, expanding a feed into tracks, and cancelling a fetch in progress. Each
 * manager answers through local broadcasts under its own action prefix, and a receiver records
 * them in order. The static helpers listen, run and remotePlaylist are shared with
 * CoreAudioServiceTest. A MediaServer runs for each test and supplies the remote track and feed
 * URLs.
 */
package com.mivorio.dev872461.app1010509;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CorePlaylistManagerTest {
    static final String P = "com.mivorio.dev872461.app1010509.";
    /**
     * Every manager reads its extras under this one key prefix, whatever its action prefix is.
     */
    static final String E = P + "PlaylistManager.extra.";
    static final String AP = "Audioplayer_1606995202_febce7413b";

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private MediaServer server;

    @Before
    public void setUp() throws Exception {
        server = MediaServer.start(context);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Records the five broadcasts a manager can send under the given prefix.
     */
    private void listen(String prefix) {
        listen(context, prefix, received, "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
    }

    /** Adds to received each of the given local broadcasts sent under the prefix. */
    static void listen(Context context, String prefix, List<Intent> received, String... broadcasts) {
        // Each action is prefix + "broadcast." + name, for example prefix +
        // "broadcast.PLAYLIST_LOADED".
        IntentFilter filter = new IntentFilter();
        for (String b : broadcasts) {
            filter.addAction(prefix + "broadcast." + b);
        }
        // The default category is added to the filter; an intent that carries no categories still
        // matches it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Each call registers a new receiver, so listening twice on one prefix would record each
        // broadcast twice; the loop test uses a different prefix for each manager.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** Runs the intent on the manager as its worker thread does and returns the last broadcast. */
    static Intent run(Class<? extends IntentService> manager, Intent intent, List<Intent> received) throws Exception {
        // create runs the service's onCreate without starting Robolectric's worker, so the intent
        // is handled only by the call below.
        IntentService service = Robolectric.buildIntentService(manager, intent).create().get();
        // onHandleIntent is protected, so it is found on the manager class and made accessible
        // before being invoked on the test thread.
        Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        // Idling delivers the manager's broadcasts; the last one is returned, and the call throws
        // if none arrived.
        shadowOf(Looper.getMainLooper()).idle();
        return received.get(received.size() - 1);
    }

    private Intent run(Class<? extends IntentService> manager, Intent intent) throws Exception {
        return run(manager, intent, received);
    }

    /**
     * Builds the playlist from the Audio570558 resource arrays, whose remote tracks resolve
     * against the running server.
     */
    static Playlist remotePlaylist(Context context) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = "Audio570558/playlist_1";
        return builder.addTracks(context, R.array.Audio570558_track_files, R.array.Audio570558_track_titles,
                R.array.Audio570558_track_descriptions, R.array.Audio570558_track_types).build();
    }

    @SuppressWarnings("unchecked")
    @Test
    public void eachManagerLoadsAFreshFileAndReportsStaleMissingAndBrokenOnes() throws Exception {
        // Managers and names line up by index, and each name forms that manager's action prefix
        // and preference file name.
        Class<?>[] managers = { Audio570556_PlaylistManager.class, Audio570558_PlaylistManager.class,
                Audio570562_PlaylistManager.class, Audioplayer_1606995202_febce7413b_PlaylistManager.class };
        String[] names = { "Audio570556", "Audio570558", "Audio570562", AP };
        Playlist saved = remotePlaylist(context);
        for (int i = 0; i < managers.length; i++) {
            Class<? extends IntentService> manager = (Class<? extends IntentService>) managers[i];
            String prefix = P + names[i] + ".PlaylistManager.";
            listen(prefix);
            // 86400000 ms is one day, the oldest a saved playlist may be and still load.
            Intent load = new Intent(prefix + "action.LOAD").putExtra(E + "FILENAME", "core.json")
                    .putExtra(E + "MAX_AGE_MILLISECS", 86400000L);

            // With no file present, the load reports NOT_FOUND.
            context.deleteFile("core.json");
            Intent reply = run(manager, load);
            assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", reply.getAction());
            assertEquals("NOT_FOUND", reply.getStringExtra(E + "STATUS"));

            // Two days old exceeds the one-day limit, so the file is reported STALE.
            saved.fetchedAt = System.currentTimeMillis() - 2 * 86400000L;
            new Playlist.PlaylistFile(saved).save(context, "core.json");
            assertEquals("STALE", run(manager, load).getStringExtra(E + "STATUS"));

            // A maximum age of 0 loads the same two-day-old file, so 0 lifts the age check.
            reply = run(manager, new Intent(load).putExtra(E + "MAX_AGE_MILLISECS", 0L));
            assertEquals(prefix + "broadcast.PLAYLIST_LOADED", reply.getAction());

            // One minute old is within the limit, so the load succeeds and the stored status is
            // FRESH.
            saved.fetchedAt = System.currentTimeMillis() - 60000L;
            new Playlist.PlaylistFile(saved).save(context, "core.json");
            reply = run(manager, load);
            assertEquals(prefix + "broadcast.PLAYLIST_LOADED", reply.getAction());
            assertEquals("Audio570558/playlist_1", reply.getStringExtra(E + "PLAYLIST_ID"));
            // The manager also keeps its last status in a shared preferences file named after its
            // prefix.
            assertEquals("FRESH", context.getSharedPreferences(P + names[i] + ".PlaylistManager", 0).getString("STATUS", null));
            // getCurrentPlaylist is static, so it is invoked with a null receiver.
            Playlist loaded = (Playlist) managers[i].getDeclaredMethod("getCurrentPlaylist").invoke(null);
            assertEquals(2, loaded.size());
            assertEquals(server.url + "audio/two.wav", loaded.getUri(1));
            assertEquals("Two", loaded.getItem(1).title);
            assertTrue(loaded.getItem(1).isCacheable());
            // The loaded playlist keeps the fetch time from the file rather than taking the load
            // time.
            assertEquals(saved.fetchedAt, loaded.fetchedAt);

            // A truncated JSON body makes the load fail with ERROR_LOADING instead of NOT_FOUND.
            try (FileOutputStream out = context.openFileOutput("core.json", 0)) {
                out.write("{\"id\":".getBytes("UTF-8"));
            }
            reply = run(manager, load);
            assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", reply.getAction());
            assertEquals("ERROR_LOADING", reply.getStringExtra(E + "STATUS"));
        }
    }

    private Intent expandIntent(String prefix) {
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(context);
        template.id = AP + "/playlist_3";
        // Each expand starts from an empty template holding only the playlist id, which the
        // expanded playlist keeps.
        Audioplayer_1606995202_febce7413b_PlaylistManager.setCurrentPlaylist(template.build());
        return new Intent(prefix + "action.EXPAND")
                .putExtra(E + "FILES_RES_ID", R.array.Audioplayer_1606995202_febce7413b_track_files)
                .putExtra(E + "TITLES_RES_ID", R.array.Audioplayer_1606995202_febce7413b_track_titles)
                .putExtra(E + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1606995202_febce7413b_track_descriptions)
                .putExtra(E + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1606995202_febce7413b_track_types)
                .putExtra(E + "FILENAME", "feed.json").putExtra(E + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void managerExpandsTheFeedIntoTracksAndSavesIt() throws Exception {
        String prefix = P + AP + ".PlaylistManager.";
        listen(prefix);
        assertTrue(Playlist.isExpandable(context, R.array.Audioplayer_1606995202_febce7413b_track_types,
                R.array.Audioplayer_1606995202_febce7413b_track_files));
        // The save is broadcast last, and the expansion is broadcast first into this test's fresh
        // list.
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", run(Audioplayer_1606995202_febce7413b_PlaylistManager.class, expandIntent(prefix)).getAction());
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());

        Playlist expanded = Audioplayer_1606995202_febce7413b_PlaylistManager.getCurrentPlaylist();
        assertEquals(AP + "/playlist_3", expanded.id);
        // Title, author, category and artwork come from the fetched feed, not from the template.
        assertEquals("Test Podcast", expanded.title);
        assertEquals("Test Author", expanded.author);
        assertEquals("Music", expanded.category);
        assertEquals(server.url + "art/cover.png", expanded.artwork);
        assertEquals(2, expanded.size());
        assertEquals(server.url + "audio/episode1.wav", expanded.getUri(0));
        assertEquals("The second episode", expanded.getItem(1).description);

        // Reloading feed.json checks what was saved, not just the manager's copy in memory.
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, "feed.json");
        Playlist saved = file.toPlaylist(context);
        assertEquals("Test Podcast", saved.title);
        assertEquals(expanded.getUri(1), saved.getUri(1));
        assertEquals(AudioItem.Type.REMOTE, saved.getItem(1).type);

        // A feed that can't be fetched leaves the expanded playlist in place.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("media_server_url", server.url + "none/").commit();
        Intent reply = run(Audioplayer_1606995202_febce7413b_PlaylistManager.class, expandIntent(prefix));
        assertEquals(prefix + "broadcast.ERROR", reply.getAction());
        // A failed fetch is reported as an ERROR broadcast with status ERROR_EXPANDING.
        assertEquals("ERROR_EXPANDING", reply.getStringExtra(E + "STATUS"));
    }

    @Test
    public void cancelStopsAFeedFetchInProgress() throws Exception {
        // requested signals that the fetch reached the server; release holds the handler's
        // response for up to 10 seconds.
        final CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1);
        server.http.createContext("/slow/", exchange -> {
            requested.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching InterruptedException cleared.
                Thread.currentThread().interrupt();
            }
            // The exchange is closed without sending a response.
            exchange.close();
        });
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("media_server_url", server.url + "slow/").commit();
        String prefix = P + AP + ".PlaylistManager.";
        listen(prefix);
        final Intent expand = expandIntent(prefix);
        final IntentService manager = Robolectric.buildIntentService(Audioplayer_1606995202_febce7413b_PlaylistManager.class, expand).create().get();
        // The expand runs on its own thread, so the test thread stays free to send the cancel
        // while the fetch is blocked.
        Thread worker = new Thread(() -> ((Audioplayer_1606995202_febce7413b_PlaylistManager) manager).onHandleIntent(expand));
        worker.start();
        // Waiting for the request ensures that the cancel arrives while the fetch is in progress,
        // not before it starts.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // The cancel goes through onStartCommand with a new start id, as a second start command
        // would.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 2);
        // The worker gets up to 10 seconds to end while the handler still holds the request
        // unanswered.
        worker.join(10000);
        release.countDown();
        shadowOf(Looper.getMainLooper()).idle();
        Intent reply = received.get(received.size() - 1);
        assertEquals(prefix + "broadcast.ERROR", reply.getAction());
        assertEquals("CANCELLED_EXPANDING", reply.getStringExtra(E + "STATUS"));
        // The cancelled expansion leaves the template in place, with no tracks.
        assertEquals(0, Audioplayer_1606995202_febce7413b_PlaylistManager.getCurrentPlaylist().size());
    }
}
