package com.mivorio.dev872461.app1010509;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RingtoneServiceTest {
    private static final String P = "com.mivorio.dev872461.app1010509.SetRingtoneService.";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();
    private MediaStoreStandIn mediaStore;

    /** The media store as far as the service and RingtoneManager use it: rows by id, their MIME types. */
    public static class MediaStoreStandIn extends ContentProvider {
        final Map<Long, ContentValues> rows = new HashMap<>();
        private long nextId = 1;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.put(nextId, values);
            return ContentUris.withAppendedId(uri, nextId++);
        }

        @Override
        public String getType(Uri uri) {
            ContentValues row = rows.get(ContentUris.parseId(uri));
            return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            int before = rows.size();
            rows.values().removeIf(row -> args[0].equals(row.getAsString(MediaStore.MediaColumns.DATA)));
            return before - rows.size();
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        // RingtoneManager asks for the MIME type of the uri with the user id in its authority.
        ShadowContentResolver.registerProviderInternal("0@media", mediaStore);
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
    }

    private Uri setSound(AudioItem item, String folder, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", folder)
                .putExtra(P + "RINGTONE_TYPE", type);
        SetRingtoneService service = Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get();
        service.onHandleIntent(intent);
        return RingtoneManager.getActualDefaultRingtoneUri(context, type);
    }

    @Test
    public void bundledAndRemoteTracksBecomeTheDefaultSoundOfEachType() throws Exception {
        AudioItem bundled = new AudioItem("morning.wav", "Morning", "A bundled tone", AudioItem.Type.ASSET);
        Uri ringtone = setSound(bundled, "Audio570556/playlist_0", RingtoneManager.TYPE_RINGTONE);
        ContentValues row = mediaStore.rows.get(ContentUris.parseId(ringtone));
        assertEquals("Morning", row.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertFalse(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Ringtones", copy.getParentFile().getName());
        try (InputStream asset = context.getAssets().open("Audio570556/playlist_0/morning.wav")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }

        try (MediaServer server = MediaServer.start(context)) {
            AudioItem remote = new AudioItem(server.url + "audio/one.wav", "One", "A remote track", AudioItem.Type.REMOTE);
            Uri notification = setSound(remote, null, RingtoneManager.TYPE_NOTIFICATION);
            row = mediaStore.rows.get(ContentUris.parseId(notification));
            assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
            assertFalse(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
            copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("Notifications/one.wav", copy.getParentFile().getName() + "/" + copy.getName());
            try (InputStream served = getClass().getResourceAsStream("/media/audio/one.wav")) {
                assertArrayEquals(served.readAllBytes(), Files.readAllBytes(copy.toPath()));
            }

            // The same track again as alarm: its older entry of the same file gives way to the new one.
            Uri alarm = setSound(new AudioItem(server.url + "audio/one.wav", "One", "", AudioItem.Type.REMOTE), null, RingtoneManager.TYPE_ALARM);
            assertTrue(mediaStore.rows.get(ContentUris.parseId(alarm)).getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
            assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
            assertEquals(notification, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
        }
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(P + "RINGTONE_SET", P + "RINGTONE_SET", P + "RINGTONE_SET"), results);
    }

    @Test
    public void aTrackThatCannotBeFetchedIsReportedAsError() throws Exception {
        try (MediaServer server = MediaServer.start(context)) {
            AudioItem missing = new AudioItem(server.url + "audio/none.wav", "None", "", AudioItem.Type.REMOTE);
            setSound(missing, null, RingtoneManager.TYPE_RINGTONE);
        }
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(P + "ERROR"), results);
        assertTrue(mediaStore.rows.isEmpty());
    }
}
