/*
 * Preference fragment that adds no preferences; onCreatePreferences is final, so subclasses cannot
 * add any.
 */
package com.selvavel.doaa_lfaraj;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
	
	@Override
	public final void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey) {
	}
}
