package com.mivorio.dev872461.app1010509;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
    final Audio570558 activity;
    TrackInfoFailureRunnable(Audio570558 activity) {
        this.activity = activity;
    }
    public final void run() {
        this.activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
