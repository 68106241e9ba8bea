package com.mivorio.dev872461.app1010509;

final class Audioplayer_1606995202_febce7413b$17 implements DialogCallback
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
	 * Swaps dialog 3 for dialog 2. With null trackinfo, artist, album and year become empty. The
	 * comment is always cleared, and title and description always come from the item.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		Audioplayer_1606995202_febce7413b.access$4500(this$0);
		this$0.infoTitle = val$item.title;
		if (trackinfo != null)
		{
			this$0.infoArtist = trackinfo.artist;
			this$0.infoAlbum = trackinfo.album;
			this$0.infoYear = trackinfo.year;
		} else
		{
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoYear = "";
		}
		this$0.infoComment = "";
		this$0.infoDescription = val$item.description;
		Audioplayer_1606995202_febce7413b.access$4300(this$0);
		this$0.trackInfoShown = true;
		// Runs after trackInfoShown is set, whereas the fallback in $18 calls it before filling
		// the fields.
		Audioplayer_1606995202_febce7413b.access$4700(this$0);
		this$0.showDialog(2);
	}
}
