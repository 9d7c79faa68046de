/*
 * Settings screen that places a preferences fragment into the window's content area.
 */
package com.selvavel.doaa_lfaraj;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Settings screen: hosts AndromoPreferencesFragment.
 */
public class AndromoPreferencesActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On recreation the fragment manager restores the fragment by itself, so adding it again
		// would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, new AndromoPreferencesFragment()).commit();
		}
	}
}
