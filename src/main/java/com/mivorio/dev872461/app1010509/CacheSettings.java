/*
 * Reads two boolean cache switches through one helper that checks the application context first
 * and otherwise reads the default preferences, falling back to the given default.
 */
package com.mivorio.dev872461.app1010509;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The cache settings, in the app's default SharedPreferences:
 * "cache_enabled" (default true: every screen offers Download and nothing else turns the cache
 * on) and "cache_auto_download" (default false: queued tracks are downloaded again only when
 * asked). Before the application has set its context, the defaults apply.
 */
public final class CacheSettings {

	public static final String KEY_CACHE_ENABLED = "cache_enabled";
	public static final String KEY_AUTO_DOWNLOAD = "cache_auto_download";

	public static boolean isCacheEnabled() {
		return getBoolean(KEY_CACHE_ENABLED, true);
	}

	public static boolean isAutoDownloadEnabled() {
		return getBoolean(KEY_AUTO_DOWNLOAD, false);
	}

	private static boolean getBoolean(String key, boolean defaultValue) {
		Context context = MivorioApplication.getAppContext();
		if (context == null) {
			return defaultValue;
		}
		// Preferences are read again on every call, so a changed setting counts at the next check;
		// a key never saved gives the default.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
	}
}
