/*
 * Receives a track's tags from a MetadataTask and turns them into the activity's track-info
 * dialog. It first closes the progress dialog and clears the activity's metadataTask and
 * pendingItem. It then fills the trackInfo fields from the tags and the captured item, marks the
 * activity as showing track info and opens the dialog.
 */
package com.mivorio.dev872461.app1010509;

final class Audioplayer_1606995202_febce7413b_TrackInfoDialogCallback implements MetadataTask.Listener
{
	final Audioplayer_1606995202_febce7413b activity;
	final AudioItem item;

	Audioplayer_1606995202_febce7413b_TrackInfoDialogCallback(Audioplayer_1606995202_febce7413b activity,
			AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Swaps the progress dialog for the track-info dialog. With no tags at all, artist, album and
	 * year become empty. The comment is always cleared, and title and description always come from
	 * the item.
	 */
	@Override
	public final void onResult(String title, String album, String artist, String year)
	{
		activity.removeDialog(Audioplayer_1606995202_febce7413b.DIALOG_GETTING_TRACK_INFO);
		activity.metadataTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		// Only an all-null result gets the empty strings; if any one tag is present, all three are
		// stored as given, so for artist "X" with album and year null, album and year stay null.
		if (null != artist || null != album || null != year)
		{
			activity.trackInfoArtist = artist;
			activity.trackInfoAlbum = album;
			activity.trackInfoYear = year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		// Reset after showingTrackInfo is set, whereas the fallback runnable resets it before filling the
		// fields.
		activity.trackInfoScrollY = 0;
		activity.showDialog(Audioplayer_1606995202_febce7413b.DIALOG_TRACK_INFO);
	}
}
