package com.mivorio.dev872461.app1010509;

final class Audio570556$16 implements ShoutcastInfoTask.Listener {
    final Audio570556 this$0;

    final AudioItem val$item;

    Audio570556$16(Audio570556 audio570556, AudioItem audioitem) {
            this$0 = audio570556;
            val$item = audioitem;
        }

        @Override
        public void onResult(ShoutcastInfo result) {
            this$0.loadTrackInfo(val$item, result);
            return;
        }

        public void onFailed(String s, int i) {
            // Only codes -3 and -1 keep the failing text in lastBadHtml. Other codes are ignored.
            if (i == -3 || i == -1) {
                this$0.lastBadHtml = s;
                return;
            }
        }
}
