/*
 * Stand-in for the consent SDK's show listener of the consent form's dialog.
 */
package com.google.ads.consent;

import android.content.DialogInterface;

public class ConsentForm$3 implements DialogInterface.OnShowListener
{
	private final ConsentForm form;

	public ConsentForm$3(ConsentForm form)
	{
		this.form = form;
	}

	/**
	 * Does nothing here, unlike the SDK's show listener, which reports the form as opened.
	 */
	@Override
	public void onShow(DialogInterface dialog)
	{
	}
}
