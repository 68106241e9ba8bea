/*
 * A PreferenceFragmentCompat whose onCreatePreferences adds nothing, so the screen it shows has no
 * preference items.
 */
package com.mivorio.dev872461.app1010509;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat
{
	/**
	 * Empty override: no preferences are loaded.
	 */
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
	}

}
