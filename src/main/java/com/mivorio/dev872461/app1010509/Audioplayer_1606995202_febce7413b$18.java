package com.mivorio.dev872461.app1010509;

final class Audioplayer_1606995202_febce7413b$18 implements Runnable
{
	final Audioplayer_1606995202_febce7413b this$0;
	final AudioItem val$item;

	Audioplayer_1606995202_febce7413b$18(Audioplayer_1606995202_febce7413b audioplayer_1606995202_febce7413b,
			AudioItem item)
	{
		this$0 = audioplayer_1606995202_febce7413b;
		val$item = item;
	}

	/**
	 * Fallback when no track info is available. It does the same dialog swap as $17, but artist,
	 * album, year and comment are always empty.
	 */
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.metadataTask = null;
		this$0.pendingItem = null;
		this$0.trackInfoScrollY = 0;
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
