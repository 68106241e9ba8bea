package com.mivorio.dev872461.app1010509;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Runs the main looper until a task has delivered its result (held in a one-element array). */
    private static <T> T await(AtomicReference<T[]> result) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        assertNotNull("no result delivered", result.get());
        return result.get()[0];
    }


    @Test
    public void statusPageIsParsedAndEmptyIsShared() {
        ShoutcastInfo online = ShoutcastInfo.parse("<html><body>12,1,40,100,9,128,Band - Song, Part 2</body></html>");
        assertEquals(12, online.currentListeners);
        assertEquals(1, online.status);
        assertEquals(40, online.peakListeners);
        assertEquals(100, online.maxListeners);
        assertEquals(9, online.uniqueListeners);
        assertEquals(128, online.bitrate);
        assertEquals("Band - Song, Part 2", online.getSongTitle());

        ShoutcastInfo offline = ShoutcastInfo.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>0,0,40,100,0,0,</body></html>");
        assertEquals(0, offline.status);
        assertEquals(40, offline.peakListeners);
        assertEquals("", offline.getSongTitle());

        assertNull(ShoutcastInfo.parse("<html><body>404 Not Found</body></html>"));
        assertNull(ShoutcastInfo.parse("1,1,many,100,1,128,Song"));

        assertSame(ShoutcastInfo.empty(), ShoutcastInfo.empty());
        assertEquals("", ShoutcastInfo.empty().getSongTitle());
        assertEquals(0, ShoutcastInfo.empty().status);
    }

    @Test
    public void assetTagsReachTheListenerAndAnUnreadableAssetGivesNone() throws Exception {
        AssetFileDescriptor fd = context.getAssets().openFd("Audio570556/playlist_0/morning.wav");
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        assertArrayEquals(new String[]{"Morning Tone", "Tones", "Mivorio", "2020"}, readAsset(fd));

        AssetFileDescriptor broken = context.getAssets().openFd("Audio570556/playlist_0/evening.wav");
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource(broken.getFileDescriptor(), broken.getStartOffset(), broken.getLength()),
                new IllegalArgumentException("not audio"));
        assertArrayEquals(new String[4], readAsset(broken));
    }

    private static String[] readAsset(AssetFileDescriptor fd) throws InterruptedException {
        final AtomicReference<String[][]> result = new AtomicReference<>();
        new AssetMetadataTask((title, album, artist, year) -> result.set(new String[][]{{title, album, artist, year}})).execute(fd);
        return await(result);
    }

    @Test
    public void remoteTagsReachTheListener() throws Exception {
        try (MediaServer server = MediaServer.start(context)) {
            String url = server.url + "audio/one.wav";
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()),
                    MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
            final AtomicReference<String[][]> result = new AtomicReference<>();
            new RemoteMetadataTask((title, album, artist, year) -> result.set(new String[][]{{title, album, artist, year}})).execute(url);
            assertArrayEquals(new String[]{null, null, "Remote Artist", null}, await(result));
        }
    }

    @Test
    public void statusPageOfTheStreamsServerReachesTheListener() throws Exception {
        try (MediaServer server = MediaServer.start(context)) {
            final AtomicReference<String> agent = new AtomicReference<>();
            server.http.createContext("/7.html", exchange -> {
                agent.set(exchange.getRequestHeaders().getFirst("User-Agent"));
                byte[] page = "<html><body>3,1,7,50,2,64,Live Show</body></html>".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, page.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(page);
                }
            });
            ShoutcastInfo info = fetchStatus(server.url + "live/stream");
            assertEquals(3, info.currentListeners);
            assertEquals(64, info.bitrate);
            assertEquals("Live Show", info.getSongTitle());
            assertTrue(agent.get().startsWith("Mozilla"));

            server.http.removeContext("/7.html");
            assertNull(fetchStatus(server.url + "live/stream"));
        }
    }

    private static ShoutcastInfo fetchStatus(String streamUrl) throws InterruptedException {
        final AtomicReference<ShoutcastInfo[]> result = new AtomicReference<>();
        new ShoutcastInfoTask(info -> result.set(new ShoutcastInfo[]{info})).execute(streamUrl);
        return await(result);
    }
}
