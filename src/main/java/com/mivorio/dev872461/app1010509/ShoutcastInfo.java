/*
 * Holds a stream's figures, either parsed from the status line by parse or as the shared empty
 * instance when none are known. parse strips the tags, splits the text once and returns null for
 * any shape it can't read, so callers get either a full instance or null.
 */
package com.mivorio.dev872461.app1010509;

/**
 * A live stream's figures from its server's status page, the classic Shoutcast "7.html": one
 * comma-separated line "current listeners,stream status,peak listeners,max listeners,unique
 * listeners,bitrate,song title" inside the page's body.
 */
public class ShoutcastInfo {
    /**
     * Its numbers stay at zero and its title empty.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** Non-zero while a source is connected (online), 0 when the stream is offline. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    /** The one shared "no figures" instance, which the screens compare by identity. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * The figures of a status page, or null when the page doesn't hold the seven fields (the song
     * title, the last one, may itself contain commas).
     */
    static ShoutcastInfo parse(String page) {
        // Every tag is removed first, e.g. "<body>3,1,9,100,5,128,Song, Live</body>" becomes a
        // line that splits into seven fields, with "Song, Live" kept whole by the limit of 7.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields, such as an error page without commas, gives null.
        if (fields.length < 7) return null;
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = fields[6].trim();
        return info;
    }
}
