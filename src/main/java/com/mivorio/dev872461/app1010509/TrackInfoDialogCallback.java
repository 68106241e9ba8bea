package com.mivorio.dev872461.app1010509;

final class TrackInfoDialogCallback implements DialogCallback {
    final Audio570558 activity;
    final AudioItem item;
    TrackInfoDialogCallback(Audio570558 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    @Override
    public final void onResult(TrackInfo info) {
        // Dialog 3 is dismissed before the fields are filled and dialog 2 is shown.
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        // Title and description always come from the item. A null info leaves artist, album and
        // year empty.
        this.activity.trackInfoTitle = this.item.title;
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfoView();
        // The flag is set before the panel is reset and dialog 2 is shown.
        this.activity.showingTrackInfo = true;
        this.activity.resetTrackInfoPanel();
        this.activity.showDialog(2);
    }
}
