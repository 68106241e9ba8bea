/*
 * Reads a bundled track's tags off the main thread and passes them to the listener once done.
 * MetadataTask.readTags does the reading; this class only supplies the data source and closes the
 * descriptor.
 */
package com.mivorio.dev872461.app1010509;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/** Reads the tags of a bundled track through its asset's file descriptor, which it then closes. */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, String[]> {
    private final Listener listener;

    public AssetMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... params) {
        final AssetFileDescriptor fd = params[0];
        try {
            // The start offset and length keep the read within this asset's bytes inside the
            // descriptor.
            return readTags(retriever -> retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()));
        } finally {
            // Closing in finally releases the descriptor even when reading throws; a failure to
            // close is ignored.
            try {
                fd.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        // tags must hold at least four entries, in the order of the listener's parameters: title,
        // album, artist, year.
        listener.onResult(tags[0], tags[1], tags[2], tags[3]);
    }
}
