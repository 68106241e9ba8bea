/*
 * Reads every value from the context passed in, so a context from getThemedContext changes what
 * the colour and id lookups return. Colour lookups all go through one private method that takes a
 * default.
 */
package com.mivorio.dev872461.app1010509;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Static helpers for the screen's orientation and size and for values of the current theme.
 */
public final class ThemeUtils
{
	public static boolean isLandscape(Context context)
	{
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static int getScreenHeight(Context context)
	{
		// Height in pixels from the current display metrics, which changes with the orientation.
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/** The resource id that the theme attribute attr refers to, 0 if the theme lacks it. */
	public static int resolveResourceId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// The final true follows references to the end, so resourceId is the resource itself
		// rather than another attribute.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The context with the style themeRes laid over its theme. */
	public static Context getThemedContext(Context context, int themeRes)
	{
		return new ContextThemeWrapper(context, themeRes);
	}

	public static int getTextColor(Context context)
	{
		// A theme without a primary text colour gives 0, which is fully transparent.
		return resolveColor(context, android.R.attr.textColorPrimary);
	}

	/** The theme's secondary text colour, or fallbackColor if it has none. */
	public static int getSecondaryTextColor(Context context, int fallbackColor)
	{
		return resolveColor(context, android.R.attr.textColorSecondary, fallbackColor);
	}

	/** The colour of the theme attribute attr (a colour list gives its default), 0 if unset. */
	public static int resolveColor(Context context, int attr)
	{
		return resolveColor(context, attr, 0);
	}

	private static int resolveColor(Context context, int attr, int defaultColor)
	{
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		// A colour state list gives its default colour, and an unset attribute gives defaultColor.
		int color = a.getColor(0, defaultColor);
		// The array is recycled before returning, so only the copied int is used after this line.
		a.recycle();
		return color;
	}
}
