/*
 * Fills the activity's track-info fields from the captured item alone, after closing the progress
 * dialog and clearing metadataTask and pendingItem, and then opens the track-info dialog.
 */
package com.mivorio.dev872461.app1010509;

final class Audioplayer_1606995202_febce7413b_TrackInfoFallbackRunnable implements Runnable
{
	final Audioplayer_1606995202_febce7413b activity;
	final AudioItem item;

	Audioplayer_1606995202_febce7413b_TrackInfoFallbackRunnable(Audioplayer_1606995202_febce7413b activity,
			AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Fallback when no track info is available. It does the same dialog swap as the dialog callback, but artist,
	 * album, year and comment are always empty.
	 */
	@Override
	public final void run()
	{
		// The progress dialog goes before showDialog is called, so the two dialogs are never open
		// together.
		activity.removeDialog(Audioplayer_1606995202_febce7413b.DIALOG_GETTING_TRACK_INFO);
		activity.metadataTask = null;
		activity.pendingItem = null;
		activity.trackInfoScrollY = 0;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		activity.showDialog(Audioplayer_1606995202_febce7413b.DIALOG_TRACK_INFO);
	}
}
