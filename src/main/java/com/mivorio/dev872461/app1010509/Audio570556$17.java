package com.mivorio.dev872461.app1010509;

final class Audio570556$17 implements MetadataTask.Listener {

    final Audio570556 this$0;

    final AudioItem val$item;

    Audio570556$17(Audio570556 audio570556, AudioItem audioitem) {
            this$0 = audio570556;
            val$item = audioitem;
        }

        @Override
        public void onResult(String title, String album, String artist, String year) {
            // Dialog 3 is removed before dialog 2 is shown.
            this$0.removeDialog(3);
            this$0.pendingTask = null;
            this$0.pendingItem = null;
            this$0.trackInfoTitle = val$item.title;
            // A track with no tags at all gets empty strings for artist, album and year.
            if (null != artist || null != album || null != year) {
                this$0.trackInfoArtist = artist;
                this$0.trackInfoAlbum = album;
                this$0.trackInfoYear = year;
            } else {
                this$0.trackInfoArtist = "";
                this$0.trackInfoAlbum = "";
                this$0.trackInfoYear = "";
            }
            // The shoutcast field is always cleared for a track item.
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = val$item.description;
            // The flag is set before dialog 2 is shown.
            this$0.showingTrackInfo = true;
            this$0.trackInfoScrollY = 0;
            this$0.showDialog(2);
        }
}
