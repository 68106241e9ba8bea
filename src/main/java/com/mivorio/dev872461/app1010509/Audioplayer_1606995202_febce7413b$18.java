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
		Audioplayer_1606995202_febce7413b.access$4500(this$0);
		Audioplayer_1606995202_febce7413b.access$4700(this$0);
		this$0.infoTitle = val$item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoYear = "";
		this$0.infoComment = "";
		this$0.infoDescription = val$item.description;
		Audioplayer_1606995202_febce7413b.access$4300(this$0);
		this$0.trackInfoShown = true;
		this$0.showDialog(2);
	}
}
