/*
 * Stand-in for the consent SDK's ConsentForm. No consent server is reached here: load() ends at
 * once in the listener's error callback b(), as the real form does when it can't load.
 */
package com.google.ads.consent;

import android.app.Dialog;
import android.content.Context;

public class ConsentForm
{
	public enum LoadState
	{
		NOT_READY, LOADING, LOADED
	}

	public LoadState loadState = LoadState.NOT_READY;
	public ConsentFormListener listener;
	public Context context;
	public Dialog dialog;

	public ConsentForm(Context context, ConsentFormListener listener)
	{
		this.context = context;
		this.listener = listener;
		this.dialog = new Dialog(context);
	}

	public void load()
	{
		// loadState is never changed here, unlike the SDK's form, which sets LOADING while it
		// loads.
		listener.b();
	}
}
