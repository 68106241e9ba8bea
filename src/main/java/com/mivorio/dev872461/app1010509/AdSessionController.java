/*
 * Receives the app's foreground and background changes. Neither hook acts on them, so a call has
 * no effect whatever its order.
 */
package com.mivorio.dev872461.app1010509;

import android.content.Context;

/**
 * Stand-in for the ad service's session controller: the ad service isn't rebuilt here, so the
 * app's foreground and background changes end here.
 */
public class AdSessionController
{
	static void onAppVisible()
	{
	}

	static void onAppHidden(Context context)
	{
	}
}
