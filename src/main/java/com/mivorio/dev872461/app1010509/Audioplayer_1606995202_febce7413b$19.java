package com.mivorio.dev872461.app1010509;

import android.widget.Toast;

final class Audioplayer_1606995202_febce7413b$19 implements Runnable
{
	final Audioplayer_1606995202_febce7413b this$0;

	Audioplayer_1606995202_febce7413b$19(Audioplayer_1606995202_febce7413b audioplayer_1606995202_febce7413b)
	{
		this$0 = audioplayer_1606995202_febce7413b;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG. Dialog 3 is closed first so it does not stay open after
		// the failure.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
