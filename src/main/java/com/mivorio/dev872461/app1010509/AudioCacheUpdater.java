/*
 * Records that an audio item has been downloaded. Each SET_DOWNLOADED request runs on the
 * IntentService worker thread: it loads the AudioCacheMap stored under the given file name, sets
 * the item's file name, cached flag and DOWNLOADED state, and saves the map again. The outcome
 * goes out as a local SAVED, ERROR or CANCELLED broadcast that carries the request's extras. On
 * Android O and later, onStartCommand moves the service to the foreground for each start. The
 * pendingTask field is shared with the main thread, where a CANCEL request or onDestroy cancels
 * the running load or save.
 */
package com.mivorio.dev872461.app1010509;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that marks an audio item as downloaded in the
 * audio cache map and saves the map, reporting the outcome as a local broadcast.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * Only SET_DOWNLOADED does work on the worker thread; CANCEL acts in onStartCommand before the
     * intent is queued.
     */
    private static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev872461.app1010509.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String ACTION_CANCEL = "com.mivorio.dev872461.app1010509.AudioCacheUpdater.action.CANCEL";

    private static final String BROADCAST_PREFIX = "com.mivorio.dev872461.app1010509.AudioCacheUpdater";

    /**
     * Each broadcast copies the request's extras, so a receiver can tell which key the outcome
     * belongs to.
     */
    public static final String BROADCAST_SAVED = BROADCAST_PREFIX + ".broadcast.SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + ".broadcast.CANCELLED";

    /**
     * FILENAME names the stored map, KEY picks the item, and only the last part of PATH is stored.
     */
    public static final String EXTRA_KEY = "com.mivorio.dev872461.app1010509.extra.KEY";
    public static final String EXTRA_PATH = "com.mivorio.dev872461.app1010509.extra.PATH";
    public static final String EXTRA_FILENAME = "com.mivorio.dev872461.app1010509.extra.AUDIO_CACHE_FILENAME";

    /**
     * The same id must be used when creating the channel and when building the notification.
     */
    private static String audioCacheChannelId = "audio_cache";
    private static int saveNotificationId = R.id.audio_cache_save_notification;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private CacheTask pendingTask;


    /**
     * Set by startForeground and cleared after stopForeground, so the foreground state is dropped
     * only once per start.
     */
    private boolean isForeground;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        final NotificationManager manager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. Low importance, a secret lock-screen
        // view and no badge, lights or vibration keep the saving notification quiet.
        if (Build.VERSION.SDK_INT
                >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(audioCacheChannelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(
                    Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            manager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling here lets a load or save still running on the worker see isCancelled and
        // report CANCELLED.
        if (pendingTask != null) {
            pendingTask.cancel();
            pendingTask = null;
        }

        if (isForeground) {
            // Stop service from being a foreground service.
            stopForeground(true);
            isForeground = false;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start, before super queues the intent for
        // onHandleIntent.
        if (intent != null) {
            if (Build.VERSION.SDK_INT
                    >= Build.VERSION_CODES.O) {
                // Each start from Android O uses the channel made in onCreate. With an empty text,
                // only the saving title shows.
                Notification notification =
                        new NotificationCompat.Builder(getApplicationContext(), audioCacheChannelId)
                                .setContentTitle(getString(R.string.audio_notification_saving))
                                .setContentText("")
                                .setCategory(Notification.CATEGORY_SERVICE)
                                .setSmallIcon(R.drawable.ic_save_white_24dp)
                                .setShowWhen(false)
                                .build();
                isForeground = true;
                startForeground(saveNotificationId, notification);
            }

            String action = intent.getAction();
            if (action != null) {
                // The worker may still be blocked in load or save, so cancelling has to happen
                // here on the main thread. stopSelf then stops the whole service, which runs
                // onDestroy.
                if (action.equals(ACTION_CANCEL)) {
                    if (pendingTask != null)
                        pendingTask.cancel();
                    stopForeground(true);
                    isForeground = false;
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Every outcome leaves this block so the foreground state below is always cleared.
        handle:
        if (intent != null) {
            // Any action other than SET_DOWNLOADED or CANCEL ends without a broadcast.
            final String action = intent.getAction();
            if (ACTION_SET_DOWNLOADED.equals(action)) {
                // Filename, key and path must each be non-null and non-empty. The first one that
                // fails sends ERROR, and nothing is loaded.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    final String key = intent.getStringExtra(AudioCacheUpdater.EXTRA_KEY);
                    if (key != null && key.length() > 0) {
                        final String path = intent.getStringExtra(AudioCacheUpdater.EXTRA_PATH);
                        if (path != null && path.length() > 0) {
                            // A fresh map is made for each request, so earlier requests are seen
                            // only through the saved file.
                            AudioCacheMap audioCacheMap = new AudioCacheMap();
                            // Kept in a field so onStartCommand and onDestroy can cancel it from
                            // the main thread.
                            // The local copy stays readable after onDestroy, on the main
                            // thread, cancels the task and clears the field.
                            CacheTask loadTask = pendingTask = new CancellableCacheTask();
                            // FileNotFoundException is caught before the general IOException, so a
                            // missing map file goes on to the update with an empty map instead of
                            // an error.
                            try {
                                audioCacheMap.load(this, filename, loadTask);
                                // A cancelled load leaves the map unmarked and unsaved, and
                                // CANCELLED is the only broadcast.
                                if (loadTask.isCancelled()) {
                                    sendCancelled(intent);
                                    pendingTask = null;
                                    break handle;
                                }
                                pendingTask = null;
                            } catch (FileNotFoundException e) {
                                // No saved map yet; continue with an empty one.
                            } catch (IOException e) {
                                e.printStackTrace();
                                sendError(intent);
                                pendingTask = null;
                                break handle;
                            }
                            // For path /music/album/track.mp3, only track.mp3 is stored under the
                            // key.
                            audioCacheMap.setFileName(key, new java.io.File(path).getName());
                            audioCacheMap.setCached(key, true);
                            audioCacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                            if (filename != null && filename.length() > 0) {
                                // A new task covers the save, so a cancel arriving now stops the
                                // write rather than the finished load.
                                CacheTask saveTask = pendingTask = new CancellableCacheTask();
                                try {
                                    audioCacheMap.save(this, filename, saveTask);
                                    if (saveTask.isCancelled()) {
                                        sendCancelled(intent);
                                        break handle;
                                    }
                                    pendingTask = null;
                                    // On success, receivers get back the key, path and map file
                                    // name in the SAVED broadcast.
                                    Intent broadcastIntent = new Intent();
                                    broadcastIntent.setAction(BROADCAST_SAVED);
                                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    if (intent != null)
                                        broadcastIntent.putExtras(intent.getExtras());
                                    broadcastManager.sendBroadcast(broadcastIntent);
                                    break handle;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            // This is reached only when save throws IOException, because the
                            // success and cancel paths both break out of the block.
                            sendError(intent);
                        } else
                            sendError(intent);
                    } else
                        sendError(intent);
                } else
                    sendError(intent);


            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }

        if (isForeground) {
            // Stop service from being a foreground service.
            stopForeground(true);
            isForeground = false;
        }
    }

    /**
     * Sends a fresh intent with the CANCELLED action, the default category and the request's
     * extras. LocalBroadcastManager keeps it inside this app.
     */
    private void sendCancelled(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Used for missing extras and for failed loads or saves. It has the same shape as
     * sendCancelled, with the ERROR action.
     */
    private void sendError(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
