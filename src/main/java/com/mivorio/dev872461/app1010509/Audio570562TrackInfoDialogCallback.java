/*
 * Turns a finished metadata read into Audio570562's track-info state. It removes dialog 3, drops
 * the pending task and item, copies the title and description from the item and the artist, album
 * and year from the tags, clears the shoutcast text, resets the scroll and then shows dialog 2.
 */
package com.mivorio.dev872461.app1010509;

final class Audio570562TrackInfoDialogCallback
        implements MetadataTask.Listener {
    final Audio570562 owner;
    final AudioItem item;

    Audio570562TrackInfoDialogCallback(Audio570562 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(String title, String album, String artist, String year) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.pendingTrackItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // A track with no tags at all gets empty artist, album and year rather than null, so the
        // dialog gets strings.
        if (null != artist || null != album || null != year) {
            // With any tag present, all three are copied as given, so one or two may still be
            // null.
            this.owner.trackInfoArtist = artist;
            this.owner.trackInfoAlbum = album;
            this.owner.trackInfoYear = year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Clearing it means no text left from an earlier lookup shows for this track.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Set before showDialog so the dialog sees track info as showing.
        this.owner.showingTrackInfo = true;
        this.owner.trackInfoScrollY = 0;
        this.owner.showDialog(2);
    }
}
