package com.mivorio.dev872461.app1010509;

final class TrackInfoDialogCallback implements MetadataTask.Listener {
    final Audio570558 activity;
    final AudioItem item;
    TrackInfoDialogCallback(Audio570558 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    @Override
    public final void onResult(String title, String album, String artist, String year) {
        // The progress dialog is dismissed before the fields are filled and the track-info dialog
        // is shown.
        this.activity.removeDialog(Audio570558.DIALOG_TRACK_INFO_PROGRESS);
        this.activity.infoTask = null;
        this.activity.pendingItem = null;
        // Title and description always come from the item. A track with no tags at all gets empty
        // artist, album and year.
        this.activity.trackInfoTitle = this.item.title;
        if (null != artist || null != album || null != year) {
            this.activity.trackInfoArtist = artist;
            this.activity.trackInfoAlbum = album;
            this.activity.trackInfoYear = year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The flag is set before the scroll position is reset and the track-info dialog is shown.
        this.activity.showingTrackInfo = true;
        this.activity.trackInfoScrollY = 0;
        this.activity.showDialog(Audio570558.DIALOG_TRACK_INFO);
    }
}
