/*
 * Stand-in for the consent SDK's ConsentInformation: a() is the instance for a context, b() tells
 * whether the user is tagged as under the age of consent, which this stand-in never is.
 */
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation
{
	private static ConsentInformation instance;

	public static synchronized ConsentInformation a(Context context)
	{
		if (instance == null)
		{
			instance = new ConsentInformation();
		}
		return instance;
	}

	public boolean b()
	{
		return false;
	}
}
