package com.mivorio.dev872461.app1010509;

final class Audioplayer_1606995202_febce7413b$17 implements MetadataTask.Listener
{
	final Audioplayer_1606995202_febce7413b this$0;
	final AudioItem val$item;

	Audioplayer_1606995202_febce7413b$17(Audioplayer_1606995202_febce7413b audioplayer_1606995202_febce7413b,
			AudioItem item)
	{
		this$0 = audioplayer_1606995202_febce7413b;
		val$item = item;
	}

	/**
	 * Swaps dialog 3 for dialog 2. With no tags at all, artist, album and year become empty. The
	 * comment is always cleared, and title and description always come from the item.
	 */
	@Override
	public final void onResult(String title, String album, String artist, String year)
	{
		this$0.removeDialog(3);
		this$0.metadataTask = null;
		this$0.pendingItem = null;
		this$0.trackInfoTitle = val$item.title;
		if (null != artist || null != album || null != year)
		{
			this$0.trackInfoArtist = artist;
			this$0.trackInfoAlbum = album;
			this$0.trackInfoYear = year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.showingTrackInfo = true;
		// Reset after showingTrackInfo is set, whereas the fallback in $18 resets it before filling
		// the fields.
		this$0.trackInfoScrollY = 0;
		this$0.showDialog(2);
	}
}
