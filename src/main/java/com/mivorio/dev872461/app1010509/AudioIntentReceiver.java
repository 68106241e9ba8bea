/*
 * Receives broadcasts and ignores them, since onReceive has an empty body.
 */
package com.mivorio.dev872461.app1010509;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver
{
	public AudioIntentReceiver()
	{
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
