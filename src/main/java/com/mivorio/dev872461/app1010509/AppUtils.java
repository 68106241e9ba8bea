/*
 * Finds the app's display name: getAppLabelId reads labelRes, and getAppLabel turns it into text.
 */
package com.mivorio.dev872461.app1010509;

import android.content.Context;

/**
 * The app's own name, as the screens show it.
 */
public final class AppUtils
{
	/** The string resource of the app's label, 0 if the label isn't one. */
	public static int getAppLabelId(Context context)
	{
		return context.getApplicationInfo().labelRes;
	}

	/** The label that getAppLabelId gave, or the package manager's label when it gave 0. */
	public static String getAppLabel(Context context, int labelId)
	{
		// With id 0, the label is read through the package manager, which also copes with a label
		// given as plain text.
		return 0 != labelId ? context.getString(labelId) : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
