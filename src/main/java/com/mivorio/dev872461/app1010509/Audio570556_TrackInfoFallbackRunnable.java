/*
 * Shows the track-info dialog for an item whose tags weren't read. It ends the pending lookup,
 * takes only the title and description from the AudioItem, resets the scroll and then shows
 * DIALOG_TRACK_INFO.
 */
package com.mivorio.dev872461.app1010509;

final class Audio570556_TrackInfoFallbackRunnable implements Runnable {
    final Audio570556 activity;

    final AudioItem item;

    Audio570556_TrackInfoFallbackRunnable(Audio570556 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            // Same as the track-info path, with no metadata. Artist, album, year and shoutcast are
            // left empty.
            activity.removeDialog(Audio570556.DIALOG_GET_TRACK_INFO);
            activity.pendingTask = null;
            activity.pendingItem = null;
            // Resetting the scroll opens the dialog at its top.
            activity.trackInfoScrollY = 0;
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            // As on the tag path, the flag is set before showDialog.
            activity.showingTrackInfo = true;
            activity.showDialog(Audio570556.DIALOG_TRACK_INFO);
        }
}
