package com.mivorio.dev872461.app1010509;

final class Audioplayer_1606995202_febce7413b$16 implements ShoutcastInfoTask.Listener
{
	final Audioplayer_1606995202_febce7413b this$0;
	final AudioItem val$item;

	Audioplayer_1606995202_febce7413b$16(Audioplayer_1606995202_febce7413b audioplayer_1606995202_febce7413b,
			AudioItem item)
	{
		this$0 = audioplayer_1606995202_febce7413b;
		val$item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo result)
	{
		// Forwards the result together with the item captured when this callback was made.
		this$0.showTrackInfo(val$item, result);
	}

	public final void onStatus(String s, int i)
	{
		// Only status codes -3 and -1 store the message. All other codes are ignored.
		if (i == -3 || i == -1)
		{
			this$0.lastBadHtml = s;
		}
	}
}
