/*
 * Holds one playlist track and how to reach it. Two items are the same track when their type and
 * uri match; title and tags don't count. It crosses components as a Parcel of seven strings in a
 * fixed order, which CREATOR reads back.
 */
package com.mivorio.dev872461.app1010509;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The uri is a file name under the playlist's asset folder for an asset,
 * and an absolute URL otherwise.
 */
public class AudioItem implements Parcelable {

    /** The track types named in the track_types arrays: asset, remote, live_stream and feed. */
    public enum Type {
        ASSET, REMOTE, LIVE_STREAM, FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        static Type parse(String name) {
            // Matching ignores case and surrounding spaces, so " live_stream " gives LIVE_STREAM;
            // an unknown name throws IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The shared "no track" item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and an item don't. An item with a null uri matches
        // only itself, by identity.
        return a == b || (a != null && a.isSameTrack(b));
    }

    public boolean isSameTrack(AudioItem other) {
        // A null uri never matches, so isSameTrack(this) is false for such an item.
        return other != null && type == other.type && uri != null && uri.equals(other.uri);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** True when the uri is a network address (a remote file or a live stream). */
    public boolean isRemote() {
        return type == Type.REMOTE || type == Type.LIVE_STREAM;
    }

    /** True when the track is a whole remote file, which can be downloaded. */
    public boolean isCacheable() {
        return type == Type.REMOTE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Index order must match createFromParcel's v[0] to v[6]. Artist, album and year may be
        // null, while type must be set, since name() is called on it.
        out.writeStringArray(new String[] { uri, title, description, type.name(), artist, album, year });
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] v = in.createStringArray();
            // valueOf needs the exact name that type.name() wrote.
            AudioItem item = new AudioItem(v[0], v[1], v[2], Type.valueOf(v[3]));
            item.artist = v[4];
            item.album = v[5];
            item.year = v[6];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
