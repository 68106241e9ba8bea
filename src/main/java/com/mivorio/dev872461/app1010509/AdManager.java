/*
 * Keeps ad slots hidden. loadAd collapses the container a screen passes, and refresh has no
 * effect, so screens may call either one in any order.
 */
package com.mivorio.dev872461.app1010509;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it shows no ad. The screens call it where the ads were loaded.
 */
public final class AdManager
{
	/** Would load an ad into the container; here the container stays hidden. */
	public static void loadAd(Activity activity, LinearLayout container)
	{
		// A null container is skipped, so a screen without an ad slot can call this as well.
		if (null != container) container.setVisibility(View.GONE);
	}

	/** Would let the next loadAd fetch a new ad; there is none to fetch. */
	public static void refresh()
	{
	}
}
