package com.mivorio.dev872461.app1010509;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat
{
	/**
	 * Empty override, so nothing runs when a() is called.
	 */
	@Override
	public final void a()
	{
	}

}
