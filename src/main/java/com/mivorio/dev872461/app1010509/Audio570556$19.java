package com.mivorio.dev872461.app1010509;

import android.widget.Toast;

final class Audio570556$19 implements Runnable {
    final Audio570556 this$0;

    Audio570556$19(Audio570556 audio570556) {
            this$0 = audio570556;
        }

        @Override
        public void run() {
            this$0.removeDialog(3);
            // Dialog 3 is removed and a long toast is shown, since 1 is LENGTH_LONG.
            Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
        }
}
