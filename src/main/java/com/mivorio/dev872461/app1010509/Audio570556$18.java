package com.mivorio.dev872461.app1010509;

final class Audio570556$18 implements Runnable {
    final Audio570556 this$0;

    final AudioItem val$item;

    Audio570556$18(Audio570556 audio570556, AudioItem audioitem) {
            this$0 = audio570556;
            val$item = audioitem;
        }

        @Override
        public void run() {
            // Same as the track-info path, with no metadata. Artist, album, year and shoutcast are
            // left empty.
            this$0.removeDialog(3);
            this$0.pendingTask = null;
            this$0.pendingItem = null;
            this$0.trackInfoScrollY = 0;
            this$0.trackInfoTitle = val$item.title;
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = val$item.description;
            this$0.showingTrackInfo = true;
            this$0.showDialog(2);
        }
}
