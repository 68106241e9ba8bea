/*
 * Reads the tags of a remote track in the background through MetadataTask's readTags, then hands
 * the first four tags to the listener.
 */
package com.mivorio.dev872461.app1010509;

import java.util.HashMap;

/** Reads the tags of a remote track from its URL. */
public class RemoteMetadataTask extends MetadataTask<String, String[]> {
    private final Listener listener;

    public RemoteMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(final String... params) {
        // Only params[0] is used, and the retriever is given an empty header map along with the
        // URL.
        return readTags(retriever -> retriever.setDataSource(params[0], new HashMap<String, String>()));
    }

    @Override
    protected void onPostExecute(String[] tags) {
        // The tags array must hold at least four entries, which are passed on in their order.
        listener.onResult(tags[0], tags[1], tags[2], tags[3]);
    }
}
