/*
 * Runs one intent at a time on the IntentService worker thread. onHandleIntent reads the track,
 * folder and sound type from the extras and opens the source. It then picks a path by Android
 * version: it either writes the bytes straight through the media store, or copies them to a public
 * file and records that file in the store. Both paths return a content URI that becomes the type's
 * default. Exactly one local broadcast always follows, so a listener must register for both
 * actions.
 */
package com.mivorio.dev872461.app1010509;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies it (a bundled asset
 * from its playlist's folder, or a remote file from its server) to the shared folder of that sound
 * type through the media store, flagged as that type, and makes it the type's default. Then
 * broadcasts RINGTONE_SET, or ERROR when any step failed.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Extra and action names share the class's full name as prefix, which keeps them apart from
     * the keys of other components.
     */
    private static final String PREFIX = "com.mivorio.dev872461.app1010509.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as the error action and is switched only after the default is set, so any failure
        // before that point broadcasts ERROR.
        String result = BROADCAST_ERROR;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            // An intent without the type extra sets the ringtone.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            // Any type other than notification or alarm goes to the ringtones folder, including an
            // unknown number.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The copy is named after the last path segment of the track's URI, e.g. a uri ending
            // in "sounds/bell.mp3" gives "bell.mp3", and an asset uri "bell.mp3" gives the same.
            String name = Uri.parse(item.uri).getLastPathSegment();
            Uri media;
            // The source stream is closed after either path has copied it, and also when copying
            // fails.
            try (InputStream in = open(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER))) {
                // From Android 10 (Q) the bytes are written through the media store with a
                // relative path. Before it they go to a public file first, and the store records
                // that file's absolute path.
                media = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? addToMediaStore(in, directory, name, item.title, type)
                        : addToMediaStore(copy(in, directory, name), item.title, type);
            }
            // Needs the write-settings permission. Without it this throws a SecurityException,
            // which is caught below as a RuntimeException.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, media);
            result = BROADCAST_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            Log.w("SetRingtoneService", "Unable to set the sound", e);
        }
        // Sent on both the success and the failure path, as a local broadcast that only receivers
        // inside this app get.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    /** Opens the track: a bundled asset from its playlist's folder, or a remote file from its server. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A non-empty folder is prefixed to the asset path, e.g. folder "songs" and uri
            // "bell.mp3" open "songs/bell.mp3". A null or empty folder opens the uri from the
            // assets' root.
            return getAssets().open(null != folder && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        URLConnection connection = new URL(item.uri).openConnection();
        // Both timeouts are 15 seconds, so a stalled server ends in an IOException and an ERROR
        // broadcast instead of holding the worker thread.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        return connection.getInputStream();
    }

    /**
     * Copies until end of stream in 8 KB chunks. Neither stream is closed here, because the
     * callers own both.
     */
    private static void write(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
    }

    /** The media store's columns of a sound of the type only. */
    private static ContentValues values(String name, String title, int type) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
        // Exactly one of the three sound flags is true for a known type, and none is for any other
        // number.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // Marked as not music, so listings that filter on IS_MUSIC leave it out.
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return values;
    }

    /**
     * Android 10 and later: adds the track to the media store in the shared folder of the sound type,
     * replacing an older entry of the same name there, and writes its bytes through the store.
     */
    private Uri addToMediaStore(InputStream in, String directory, String name, String title, int type) throws IOException {
        ContentResolver resolver = getContentResolver();
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // The folder gets a trailing slash, e.g. "Ringtones" becomes "Ringtones/". The same string
        // is used both to find older entries and to insert the new one.
        String folder = directory + "/";
        // Entries with the same name in that folder are deleted first, one by one through their
        // ids, so setting the same track again doesn't leave several copies.
        try (Cursor older = resolver.query(collection, new String[]{BaseColumns._ID},
                MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?",
                new String[]{name, folder}, null)) {
            // The query may return null, and then nothing is deleted.
            while (null != older && older.moveToNext()) {
                resolver.delete(ContentUris.withAppendedId(collection, older.getLong(0)), null, null);
            }
        }
        ContentValues values = values(name, title, type);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
        Uri uri = resolver.insert(collection, values);
        // A null uri means the store refused the insert. Throwing here ends in the ERROR
        // broadcast.
        if (null == uri) throw new IllegalStateException("The media store refused " + folder + name);
        // The bytes are written only after the row exists, through the uri the insert returned.
        try (OutputStream out = resolver.openOutputStream(uri)) {
            write(in, out);
        }
        return uri;
    }

    /** Before Android 10: copies the track into the shared folder of the sound type, under its own file name. */
    private File copy(InputStream in, String directory, String name) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // An existing folder is used as it is. A missing one is made together with its parents,
        // and failing to make it throws an IOException.
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Unable to make " + dir);
        File file = new File(dir, name);
        // A file of the same name in that folder is overwritten.
        try (OutputStream out = new FileOutputStream(file)) {
            write(in, out);
        }
        return file;
    }

    /** Before Android 10: adds the file to the media store, replacing an older entry of the same file. */
    private Uri addToMediaStore(File file, String title, int type) {
        String path = file.getAbsolutePath();
        ContentValues values = values(file.getName(), title, type);
        // DATA holds the absolute path, which ties the new row to the file just copied.
        values.put(MediaStore.MediaColumns.DATA, path);
        // Rows that already record this path are deleted before the insert, so setting the same
        // track twice leaves one entry.
        getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (null == uri) throw new IllegalStateException("The media store refused " + path);
        return uri;
    }
}
