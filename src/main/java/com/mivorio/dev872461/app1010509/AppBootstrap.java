/*
 * Wires up the application at start: each visibility change is forwarded to
 * MivorioApplication.applyVisibility, and the consent form is built around a listener bound to the
 * app.
 */
package com.mivorio.dev872461.app1010509;

import com.google.ads.consent.ConsentForm;

/**
 * Joins the application to its ad session and consent form: foreground and background changes
 * go to applyVisibility, and the consent form's answer to consentPersonalized.
 */
public class AppBootstrap
{
	static void start(MivorioApplication app)
	{
		// The listener goes into a static field, so a later start replaces the earlier listener.
		MivorioApplication.visibilityListener = new MivorioApplication.VisibilityListener()
		{
			@Override
			public void onVisibilityChanged(boolean visible)
			{
				MivorioApplication.applyVisibility(visible);
			}
		};
		app.consentForm = new ConsentForm(app, new MivorioApplication.ConsentListener(app));
		// The form is stored on the app before it starts loading.
		app.consentForm.load();
	}
}
