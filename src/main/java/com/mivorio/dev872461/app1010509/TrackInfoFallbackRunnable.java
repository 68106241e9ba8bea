package com.mivorio.dev872461.app1010509;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio570558 activity;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio570558 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        // The same fields are filled as in TrackInfoDialogCallback with no tags, except the
        // scroll position is reset before filling instead of after.
        this.activity.removeDialog(Audio570558.DIALOG_TRACK_INFO_PROGRESS);
        this.activity.infoTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoScrollY = 0;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio570558.DIALOG_TRACK_INFO);
    }
}
