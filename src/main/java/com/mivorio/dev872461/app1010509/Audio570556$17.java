package com.mivorio.dev872461.app1010509;

final class Audio570556$17 implements DialogCallback {

    final Audio570556 this$0;

    final AudioItem val$item;

    Audio570556$17(Audio570556 audio570556, AudioItem audioitem) {
            this$0 = audio570556;
            val$item = audioitem;
        }

        @Override
        public void onTrackInfoLoaded(TrackInfo trackinfo) {
            // Dialog 3 is removed before dialog 2 is shown.
            this$0.removeDialog(3);
            this$0.startUpdatingTrackList();
            this$0.trackInfoTitle = val$item.title;
            // A null trackinfo leaves artist, album and year as empty strings, never null.
            if (trackinfo != null) {
                this$0.trackInfoArtist = trackinfo.artist;
                this$0.trackInfoAlbum = trackinfo.album;
                this$0.trackInfoYear = trackinfo.year;
            } else {
                this$0.trackInfoArtist = "";
                this$0.trackInfoAlbum = "";
                this$0.trackInfoYear = "";
            }
            // The shoutcast field is always cleared for a track item.
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = val$item.description;
            this$0.showPlayerHat();
            // The flag is set before dialog 2 is shown.
            this$0.showingTrackInfo = true;
            this$0.hideAdView();
            this$0.showDialog(2);
        }
}
