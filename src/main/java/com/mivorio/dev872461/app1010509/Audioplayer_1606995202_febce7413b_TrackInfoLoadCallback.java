/*
 * Listens to a ShoutcastInfoTask for one item: a result goes to the activity's showTrackInfo
 * together with that item, and some status messages are kept on the activity.
 */
package com.mivorio.dev872461.app1010509;

final class Audioplayer_1606995202_febce7413b_TrackInfoLoadCallback implements ShoutcastInfoTask.Listener
{
	final Audioplayer_1606995202_febce7413b activity;
	final AudioItem item;

	Audioplayer_1606995202_febce7413b_TrackInfoLoadCallback(Audioplayer_1606995202_febce7413b activity,
			AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo result)
	{
		// Forwards the result together with the item captured when this callback was made.
		activity.showTrackInfo(item, result);
	}

	public final void onStatus(String message, int code)
	{
		// Only status codes -3 and -1 store the message. All other codes are ignored.
		if (code == -3 || code == -1)
		{
			// Each matching status overwrites the last, so lastBadHtml holds only the latest such
			// message.
			activity.lastBadHtml = message;
		}
	}
}
