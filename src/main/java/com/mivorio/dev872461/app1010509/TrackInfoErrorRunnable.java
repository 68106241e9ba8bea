/*
 * Removes dialog 3 from the owning Audio570562 and shows a long toast saying that track info could
 * not be fetched.
 */
package com.mivorio.dev872461.app1010509;

import android.widget.Toast;

final class TrackInfoErrorRunnable
        implements Runnable {
    final Audio570562 owner;
    
    TrackInfoErrorRunnable(Audio570562 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
