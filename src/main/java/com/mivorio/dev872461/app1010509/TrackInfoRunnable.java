package com.mivorio.dev872461.app1010509;

final class TrackInfoRunnable
        implements Runnable {
    final Audio570562 owner;
    final AudioItem item;
    
    TrackInfoRunnable(Audio570562 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same display as the dialog callback but without lookup data. Here prepareTrackInfo runs
        // before the fields are filled.
        this.owner.removeDialog(3);
        Audio570562.resetTrackInfo(this.owner);
        Audio570562.prepareTrackInfo(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio570562.refreshTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
