/*
 * Base for background tag lookups: a subclass supplies a Source that points a
 * MediaMetadataRetriever at the track, and readTags sets the source, reads the four tags and
 * always releases the retriever. Results reach a Listener, whose four arguments are in a different
 * order from the array readTags returns.
 */
package com.mivorio.dev872461.app1010509;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track-info lookup that runs in the background; the screens keep the running one, whatever its
 * kind, to cancel it. P is what the lookup reads (a URL or an asset's file descriptor).
 */
public abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {

    /** Gets a track's tags on the UI thread; each is null when the track has none or can't be read. */
    public interface Listener {
        void onResult(String title, String album, String artist, String year);
    }

    /** Points a retriever at the track to read. */
    interface Source {
        void setTo(MediaMetadataRetriever retriever);
    }

    /** The title, album, artist and year tags of the source, all null when it can't be read. */
    static String[] readTags(Source source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An unreadable source makes the retriever throw a RuntimeException such as
            // IllegalArgumentException, which the catch below turns into four nulls.
            source.setTo(retriever);
            return new String[]{retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
        } catch (RuntimeException e) {
            // A fresh String[4] holds four nulls, one for each of title, album, artist and year.
            return new String[4];
        } finally {
            try {
                // In finally, so the retriever is freed on both paths; a failure to release is
                // dropped because the tags are already in hand.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }
}
