package com.mivorio.dev872461.app1010509;

final class TrackInfoDialogCallback
        implements DialogCallback {
    final Audio570562 owner;
    final AudioItem item;

    TrackInfoDialogCallback(Audio570562 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.owner.removeDialog(3);
        Audio570562.resetTrackInfo(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // A null trackInfo leaves artist, album and year empty rather than null, so the refreshed
        // views get strings.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio570562.refreshTrackInfoViews(this.owner);
        // Set before showDialog so the dialog sees track info as showing.
        this.owner.showingTrackInfo = true;
        Audio570562.prepareTrackInfo(this.owner);
        this.owner.showDialog(2);
    }
}
