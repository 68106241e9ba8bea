/*
 * Sends SetRingtoneService a remote item at audio/none.wav, which MediaServer answers with 404
 * when no such resource exists, and collects on LocalBroadcastManager every success or error
 * broadcast that the service sends. The service is built and its onHandleIntent is called
 * directly, so the work finishes on the test thread. The test then expects a single error
 * broadcast, no default ringtone and an empty media store.
 */
package com.mivorio.dev872461.app1010509;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The error path that no screen reaches: a track whose file can't be fetched. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneServiceTest {
    /**
     * Prefix of the service's action and extra names; for example, P + "ERROR" is the failure
     * broadcast.
     */
    private static final String P = "com.mivorio.dev872461.app1010509.SetRingtoneService.";
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aTrackThatCannotBeFetchedIsReportedAsErrorAndLeavesTheDefault() throws Exception {
        List<String> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // The receiver is registered before the service runs, so no broadcast is missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
        // Closing the server after the call is possible because onHandleIntent returns only when
        // its work is done.
        try (MediaServer server = MediaServer.start(context)) {
            Intent intent = new Intent(context, SetRingtoneService.class)
                    .putExtra(P + "AUDIO_ITEM", new AudioItem(server.url + "audio/none.wav", "None", "", AudioItem.Type.REMOTE))
                    .putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        }
        // LocalBroadcastManager delivers through the main looper, so the looper is idled before
        // the results are read.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(P + "ERROR"), results);
        // The failure must leave the ringtone default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        try (Cursor all = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, all.getCount());
        }
    }
}
