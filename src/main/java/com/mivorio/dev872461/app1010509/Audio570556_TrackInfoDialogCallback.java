/*
 * Turns a finished metadata read into the activity's track-info dialog. It ends the pending
 * lookup, fills the trackInfo fields from the AudioItem and the tags, resets the scroll and then
 * shows DIALOG_TRACK_INFO.
 */
package com.mivorio.dev872461.app1010509;

final class Audio570556_TrackInfoDialogCallback implements MetadataTask.Listener {

    final Audio570556 activity;

    final AudioItem item;

    Audio570556_TrackInfoDialogCallback(Audio570556 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onResult(String title, String album, String artist, String year) {
            // The progress dialog is removed before the track-info dialog is shown.
            activity.removeDialog(Audio570556.DIALOG_GET_TRACK_INFO);
            // Clearing both fields marks the lookup as finished on the activity.
            activity.pendingTask = null;
            activity.pendingItem = null;
            activity.trackInfoTitle = item.title;
            // A track with no tags at all gets empty strings for artist, album and year.
            if (null != artist || null != album || null != year) {
                // Once any tag is non-null, all three are copied as given, so one or two of them
                // may still be null.
                activity.trackInfoArtist = artist;
                activity.trackInfoAlbum = album;
                activity.trackInfoYear = year;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            // The shoutcast field is always cleared for a track item.
            activity.trackInfoShoutcast = "";
            // The description always comes from the item, whatever the tags hold.
            activity.trackInfoDescription = item.description;
            // The flag is set before the track-info dialog is shown.
            activity.showingTrackInfo = true;
            // Scroll 0 opens the new dialog at its top.
            activity.trackInfoScrollY = 0;
            activity.showDialog(Audio570556.DIALOG_TRACK_INFO);
        }
}
