/*
 * Closes the track-info progress dialog and shows a long toast saying track info could not be
 * fetched, leaving the activity's other fields unchanged.
 */
package com.mivorio.dev872461.app1010509;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
    final Audio570558 activity;
    TrackInfoFailureRunnable(Audio570558 activity) {
        this.activity = activity;
    }
    public final void run() {
        this.activity.removeDialog(Audio570558.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
