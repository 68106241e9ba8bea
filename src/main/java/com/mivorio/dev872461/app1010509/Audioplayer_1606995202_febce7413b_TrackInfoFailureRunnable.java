/*
 * Ends a failed track-info lookup: it closes the progress dialog and shows a long toast, while the
 * activity's metadataTask, pendingItem and trackInfo fields are left as they were.
 */
package com.mivorio.dev872461.app1010509;

import android.widget.Toast;

final class Audioplayer_1606995202_febce7413b_TrackInfoFailureRunnable implements Runnable
{
	final Audioplayer_1606995202_febce7413b activity;

	Audioplayer_1606995202_febce7413b_TrackInfoFailureRunnable(Audioplayer_1606995202_febce7413b activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(Audioplayer_1606995202_febce7413b.DIALOG_GETTING_TRACK_INFO);
		// The progress dialog is closed first so it does not stay open after the failure.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
