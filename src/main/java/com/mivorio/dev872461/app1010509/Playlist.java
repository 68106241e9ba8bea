/*
 * Holds a screen's AudioItems and a current index; next and previous work on a play order, either
 * list order or a stored shuffled permutation, and move the index by its position there.
 * PlaylistBuilder makes a Playlist from resource arrays on a worker thread, replacing each feed
 * track with the enclosures of an RSS feed fetched over HTTP. PlaylistFile writes a Playlist as
 * JSON to app-private storage and reads it back, with a volatile state another thread can set to
 * CANCELLED to stop a load.
 */
package com.mivorio.dev872461.app1010509;

import android.content.Context;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, with a current index, a repeat mode and a shuffle mode. Shuffling
 * keeps the list order and changes only the order the tracks are played in.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum LoadMode { AUTOMATIC }

    /** MANUAL: the user skips; COMPLETED: the current track ended. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String title;
    /** Assets of this playlist are under assets/&lt;assetFolder&gt;/; it is the playlist id. */
    public String assetFolder;
    public String activityClassName;
    /** Feed fields: the channel's description, link, author, image and category. */
    public String description, link, author, artwork, category;
    public String urlPrefix, extra, urlSuffix;
    /** The most tracks taken from a feed; 0 takes them all. */
    public int count;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** When the tracks were built from their sources, in ms since the epoch. */
    long fetchedAt;

    /**
     * Package-visible so PlaylistBuilder and PlaylistFile fill it directly.
     */
    final List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of item indexes, null until shuffle() runs; playOrder ignores it once its
     * length no longer matches the item count.
     */
    private int[] shuffledOrder;
    /**
     * -1 means there is no current track.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /** True when one of the tracks is a feed that a playlist manager expands. */
    public static boolean isExpandable(Context context, int typesId, int filesId) {
        String[] types = context.getResources().getStringArray(typesId);
        String[] files = context.getResources().getStringArray(filesId);
        // Pairs stop at the shorter array, and a feed entry with an empty file name doesn't count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.parse(types[i]) == AudioItem.Type.FEED && files[i].length() > 0) return true;
        }
        return false;
    }

    /** Playlists keep no state shared between instances, so there is nothing to check. */
    public static void validate() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return null == item ? null : item.uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An invalid index leaves no current track. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never matches, even while there is no current track.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The same playlist (same id), possibly another copy of it. */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists with null ids are never the same.
        return null != other && null != id && id.equals(other.id);
    }

    public boolean isSameAs(Playlist other) {
        return this == other;
    }

    /** True when both play the same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (null == other || other.size() != size()) return false;
        // Compared in play order, so the same tracks shuffled differently don't match, and tracks
        // match by isSameTrack rather than by identity.
        int[] mine = playOrder(), theirs = other.playOrder();
        for (int i = 0; i < mine.length; i++) {
            if (!items.get(mine[i]).isSameTrack(other.items.get(theirs[i]))) return false;
        }
        return true;
    }

    /** Draws a new play order, used while the shuffle mode is SHUFFLE. */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) order.add(i);
        // currentIndex is left alone: the current track stays current and only its place in play
        // order changes; shuffle must run again after items change, or play falls back to list
        // order.
        Collections.shuffle(order);
        shuffledOrder = new int[order.size()];
        for (int i = 0; i < shuffledOrder.length; i++) shuffledOrder[i] = order.get(i);
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE && null != shuffledOrder && shuffledOrder.length == items.size()) {
            return shuffledOrder;
        }
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) order[i] = i;
        return order;
    }

    private int playPosition(int[] order) {
        // With no current track the position is -1, so next() begins at position 0 and previous()
        // at the last position.
        for (int i = 0; i < order.length; i++) if (order[i] == currentIndex) return i;
        return -1;
    }

    /**
     * Moves to the next track in play order. At the end of the list a manual skip wraps around; a
     * completed track wraps only with ALL_TRACKS and otherwise returns false. A completed track is
     * kept with ONE_TRACK.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) return false;
        boolean completed = reason == AdvanceReason.COMPLETED;
        // With ONE_TRACK a completed track stays current and true comes back; with no current
        // track it moves on as usual.
        if (completed && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) return true;
        int[] order = playOrder();
        // E.g. with order {2, 0, 1} and current 0 at position 1, the next position is 2, so track
        // 1 becomes current.
        int position = playPosition(order) + 1;
        if (position >= order.length) {
            // E.g. at the last position with OFF and COMPLETED, false comes back and the current
            // track is unchanged.
            if (completed && repeatMode != RepeatMode.ALL_TRACKS) return false;
            position = 0;
        }
        currentIndex = order[position];
        return true;
    }

    /** Moves to the previous track in play order, from the first to the last. */
    public void previous() {
        if (items.isEmpty()) return;
        int[] order = playOrder();
        int position = playPosition(order) - 1;
        // E.g. with order {2, 0, 1} and current 2 at position 0, the position wraps to 2 and track
        // 1 becomes current.
        currentIndex = order[position < 0 ? order.length - 1 : position];
    }

    /** The index of this very item, or -1. */
    public int indexOf(AudioItem item) {
        // Matches by identity, so an equal but separate AudioItem gives -1.
        for (int i = 0; i < items.size(); i++) if (items.get(i) == item) return i;
        return -1;
    }

    public int indexOfUri(String uri) {
        // The first equal URI wins, so with a URI listed twice the lower index comes back.
        for (int i = 0; i < items.size(); i++) if (items.get(i).uri.equals(uri)) return i;
        return -1;
    }

    static String mediaServerUrl(Context context) {
        // A saved "media_server_url" preference wins over the resource value; with no context the
        // prefix is null.
        return null == context ? null : PreferenceManager.getDefaultSharedPreferences(context)
                .getString("media_server_url", context.getString(R.string.media_server_url));
    }

    /**
     * Builds a playlist from track arrays (files, titles, descriptions, types). A feed track is
     * fetched and replaced by the tracks of its items; build() then runs on a worker thread, and
     * cancel() may be called from another thread while it runs.
     */
    public static class PlaylistBuilder {
        public String id, title, activityClassName;
        public String description, link, author, artwork, category;
        /** A remote, live or feed file that isn't an absolute URL is urlPrefix + file + urlSuffix. */
        public String urlPrefix, extra, urlSuffix;
        public int count;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Each entry is {file, title, description, type}, read by position in build().
         */
        private final List<String[]> tracks = new ArrayList<>();
        /**
         * volatile because build() runs on a worker while other threads read these flags and set
         * cancelled.
         */
        private volatile boolean running, done, cancelled;
        /**
         * Kept so cancel() on another thread can disconnect the feed being read.
         */
        private volatile HttpURLConnection connection;

        /** The URL prefix is the media server setting. */
        public PlaylistBuilder(Context context) {
            // A null prefix is later treated as empty when URLs are built.
            urlPrefix = mediaServerUrl(context);
        }

        public PlaylistBuilder(String id, String title) {
            this(MivorioApplication.getAppContext());
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder addTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources res = context.getResources();
            add(res.getStringArray(filesId), res.getStringArray(titlesId), res.getStringArray(descriptionsId),
                    res.getStringArray(typesId));
            return this;
        }

        public PlaylistBuilder setArrays(String[] files, String[] titles, String[] descriptions, String[] types) {
            // setArrays replaces the tracks so far, while addTracks appends to them.
            tracks.clear();
            add(files, titles, descriptions, types);
            return this;
        }

        private void add(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                // The loop runs over files, so titles, descriptions and types must be at least as
                // long.
                tracks.add(new String[] { files[i], titles[i], descriptions[i], types[i] });
            }
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isDone() {
            return done;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
            HttpURLConnection c = connection;
            // Read once into a local so the null check and the disconnect see the same connection;
            // the worker's blocked read then fails and readFeed reports failure.
            if (null != c) c.disconnect();
        }

        /** Returns null when a feed can't be read or the build was cancelled. */
        public Playlist build() {
            running = true;
            try {
                Playlist p = new Playlist();
                p.id = id;
                p.title = title;
                p.assetFolder = id;
                p.activityClassName = activityClassName;
                p.description = description;
                p.link = link;
                p.author = author;
                p.artwork = artwork;
                p.category = category;
                p.urlPrefix = urlPrefix;
                p.extra = extra;
                p.urlSuffix = urlSuffix;
                p.count = count;
                p.shuffleMode = shuffleMode;
                p.repeatMode = repeatMode;
                // Stamped when the build starts, before any feed is fetched.
                p.fetchedAt = System.currentTimeMillis();
                for (String[] track : tracks) {
                    AudioItem.Type type = AudioItem.Type.parse(track[3]);
                    String uri = type == AudioItem.Type.ASSET || track[0].contains("://") ? track[0]
                            : (null == urlPrefix ? "" : urlPrefix) + track[0] + (null == urlSuffix ? "" : urlSuffix);
                    // One failed feed drops the whole playlist, including tracks already added.
                    if (type != AudioItem.Type.FEED) p.items.add(new AudioItem(uri, track[1], track[2], type));
                    else if (!readFeed(p, uri)) return null;
                }
                // A cancel that comes after the last feed still gives null.
                return cancelled ? null : p;
            } finally {
                // done is set even on failure or exception, so isDone means finished, not
                // succeeded.
                running = false;
                done = true;
            }
        }

        /** Adds the enclosures of an RSS 2.0 feed as remote tracks and takes its channel fields. */
        private boolean readFeed(Playlist p, String feedUrl) {
            try {
                URL base = new URL(feedUrl);
                // Stored before the cancelled check, so a cancel between here and getInputStream
                // still finds and disconnects this connection.
                connection = (HttpURLConnection) base.openConnection();
                if (cancelled) return false;
                try (InputStream in = connection.getInputStream()) {
                    XmlPullParser parser = Xml.newPullParser();
                    // A null encoding lets the parser take it from the document.
                    parser.setInput(in, null);
                    String[] item = null;
                    int added = 0;
                    for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                        String name = parser.getName();
                        if (event == XmlPullParser.END_TAG && "item".equals(name) && null != item) {
                            // added counts only items with an enclosure, and only when count is
                            // positive; e.g. with count 2 the first two enclosures are kept and
                            // later ones skipped.
                            if (null != item[0] && (p.count <= 0 || added++ < p.count)) {
                                p.items.add(new AudioItem(item[0], item[1], item[2], AudioItem.Type.REMOTE));
                            }
                            // An item with no enclosure is dropped, keeping none of its title or
                            // description.
                            item = null;
                        } else if (event != XmlPullParser.START_TAG) {
                            continue;
                        } else if ("item".equals(name)) {
                            item = new String[3];
                        } else if (null != item) {
                            String url = parser.getAttributeValue(null, "url");
                            if ("enclosure".equals(name) && null != url) item[0] = new URL(base, url).toString();
                            else if ("title".equals(name)) item[1] = parser.nextText();
                            else if ("description".equals(name)) item[2] = parser.nextText();
                        } else if (parser.getDepth() == 3) {
                            // Depth 3 is a child of channel under rss, so only the channel's own
                            // fields are read, and they replace what the builder set, title
                            // included.
                            String href = parser.getAttributeValue(null, "href");
                            // Only an image element with an href attribute sets the artwork; one
                            // without leaves the builder's value.
                            if ("image".equals(name) && null != href) p.artwork = new URL(base, href).toString();
                            else if ("title".equals(name)) p.title = parser.nextText();
                            else if ("link".equals(name)) p.link = parser.nextText();
                            else if ("description".equals(name)) p.description = parser.nextText();
                            else if ("category".equals(name)) p.category = parser.nextText();
                            else if ("author".equals(name)) p.author = parser.nextText();
                        }
                    }
                }
                return !cancelled;
            } catch (IOException | XmlPullParserException e) {
                // An unreadable or malformed feed gives false, so build() returns null.
                return false;
            } catch (RuntimeException e) {
                // HttpURLConnection may fail this way when cancel() disconnects it mid-request.
                if (!cancelled) throw e;
                return false;
            }
        }
    }

    /**
     * A playlist saved as JSON in the app's files. load() throws FileNotFoundException for a missing
     * file and IOException for any other failure.
     */
    public static class PlaylistFile {
        public enum FileState { IDLE, LOADING, SAVING, DONE, CANCELLED, ERROR }

        /** Set to CANCELLED from another thread to stop a load. */
        public volatile FileState state = FileState.IDLE;
        /** When the saved playlist was fetched, in ms since the epoch. */
        public long fetchedAt;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
            // Copies the playlist's fetch time so it can be read without the playlist.
            fetchedAt = playlist.fetchedAt;
        }

        public boolean isLoading() {
            return state == FileState.LOADING;
        }

        public boolean isSaving() {
            return state == FileState.SAVING;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean hasError() {
            return state == FileState.ERROR;
        }

        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public void load(Context context, String filename) throws IOException {
            state = FileState.LOADING;
            // A missing file raises FileNotFoundException, an IOException that is rethrown
            // unchanged after state becomes ERROR.
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Cancel is checked between reads; a cancelled load returns with no error, the
                // state left CANCELLED and the old playlist kept.
                for (int n; (n = in.read(buffer)) != -1 && state != FileState.CANCELLED; ) bytes.write(buffer, 0, n);
                if (state == FileState.CANCELLED) return;
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist p = new Playlist();
                // save() passes null fields to JSONObject.put, which removes the key, so those
                // fields are absent from the file and come back null here.
                p.id = json.optString("id", null);
                p.title = json.optString("title", null);
                p.assetFolder = json.optString("assetFolder", null);
                p.activityClassName = json.optString("activityClassName", null);
                p.description = json.optString("description", null);
                p.link = json.optString("link", null);
                p.author = json.optString("author", null);
                p.artwork = json.optString("artwork", null);
                p.category = json.optString("category", null);
                p.urlPrefix = json.optString("urlPrefix", null);
                p.extra = json.optString("extra", null);
                p.urlSuffix = json.optString("urlSuffix", null);
                // A missing count gives 0, which means every feed item.
                p.count = json.optInt("count");
                // fetchedAt and tracks are required: a missing one throws JSONException, which
                // comes out of load as an IOException.
                p.fetchedAt = json.getLong("fetchedAt");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    // The type must be an AudioItem.Type name, or valueOf throws
                    // IllegalArgumentException, caught below; repeat and shuffle modes aren't
                    // stored, so a loaded playlist has OFF and SEQUENTIAL.
                    p.items.add(new AudioItem(t.getString("uri"), t.optString("title", null),
                            t.optString("description", null), AudioItem.Type.valueOf(t.getString("type"))));
                }
                playlist = p;
                fetchedAt = p.fetchedAt;
                // A cancel set after reading ends stays CANCELLED, even though the playlist has
                // already been replaced.
                if (state == FileState.LOADING) state = FileState.DONE;
            } catch (IOException | JSONException | RuntimeException e) {
                state = FileState.ERROR;
                // Everything else is wrapped, e.g. a JSONException becomes an IOException with it
                // as the cause.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = FileState.SAVING;
            // MODE_PRIVATE replaces any earlier file of that name rather than appending.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                Playlist p = playlist;
                JSONArray tracks = new JSONArray();
                for (AudioItem item : p.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name()));
                }
                JSONObject json = new JSONObject().put("id", p.id).put("title", p.title)
                        .put("assetFolder", p.assetFolder).put("activityClassName", p.activityClassName)
                        .put("description", p.description).put("link", p.link).put("author", p.author)
                        .put("artwork", p.artwork).put("category", p.category).put("urlPrefix", p.urlPrefix)
                        .put("extra", p.extra).put("urlSuffix", p.urlSuffix).put("count", p.count)
                        .put("fetchedAt", p.fetchedAt).put("tracks", tracks);
                out.write(json.toString().getBytes("UTF-8"));
                state = FileState.DONE;
            } catch (IOException | JSONException | RuntimeException e) {
                state = FileState.ERROR;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }
    }
}
