/*
 * Fetches a stream's figures in the background and hands the result to the Listener.
 * doInBackground downloads at most a few kilobytes of the status page and gives them to
 * ShoutcastInfo.parse. onPostExecute passes the result, or null, to the listener unchanged.
 */
package com.mivorio.dev872461.app1010509;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Fetches a live stream's status page ("/7.html" on the stream's server) and parses it. */
public class ShoutcastInfoTask extends MetadataTask<String, ShoutcastInfo> {
    /** The most of the page that is read: a server that sends its stream instead is cut off there. */
    private static final int MAX_PAGE_BYTES = 4096;

    /** Gets the stream's figures on the UI thread, or null when the page couldn't be got or read. */
    public interface Listener {
        void onResult(ShoutcastInfo info);
    }

    private final Listener listener;

    public ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(params[0]), "/7.html").openConnection();
            // A Shoutcast server answers a client that isn't a browser with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                while (page.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) page.write(buffer, 0, count);
                // The page is decoded as UTF-8 and parsed even when it was cut off. parse gives
                // null if fewer than seven fields arrived.
                return ShoutcastInfo.parse(new String(page.toByteArray(), "UTF-8"));
            } finally {
                // Runs after the input stream has been closed, and also when reading or parsing
                // fails.
                connection.disconnect();
            }
        } catch (IOException e) {
            // Any network failure, including a timeout or an HTTP error status, becomes null for
            // the listener.
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        listener.onResult(info);
    }
}
