/*
 * Ends a failed track-info lookup: the progress dialog is removed and a long toast reports that
 * the info can't be got.
 */
package com.mivorio.dev872461.app1010509;

import android.widget.Toast;

final class Audio570556_TrackInfoFailureRunnable implements Runnable {
    final Audio570556 activity;

    Audio570556_TrackInfoFailureRunnable(Audio570556 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(Audio570556.DIALOG_GET_TRACK_INFO);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
}
