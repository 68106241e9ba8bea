/*
 * Formats times with US digits, whatever the device's locale.
 */
package com.mivorio.dev872461.app1010509;

import java.util.Locale;

/**
 * Playing times as the controls show them.
 */
public final class TimeFormatter
{
	/** Milliseconds as minutes and seconds, e.g. 65000 gives "1:05". */
	public static String format(int ms)
	{
		// Integer division drops the leftover milliseconds, e.g. 65999 still gives "1:05". Minutes
		// are not split into hours, so 3600000 gives "60:00".
		int seconds = ms / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
