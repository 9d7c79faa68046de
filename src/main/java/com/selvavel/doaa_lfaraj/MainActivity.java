/*
 * Builds its list view in code from the TITLES strings and, on a tap, starts the screen class
 * found at the same position in SCREENS.
 */
package com.selvavel.doaa_lfaraj;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the audio screens by their titles and opens the tapped one.
 */
public class MainActivity extends ActionBarListDashboardActivity {

	/**
	 * SCREENS and TITLES are parallel arrays, with entry i of one belonging to entry i of the
	 * other, so a screen must be added or removed in both.
	 */
	static final Class<?>[] SCREENS = { Audio39911.class, Audio197839.class, Audio197841.class, Audio197842.class };
	static final int[] TITLES = {
		R.string.Audio39911_activity_title, R.string.Audio197839_activity_title,
		R.string.Audio197841_activity_title, R.string.Audio197842_activity_title };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < TITLES.length; i++) {
			titles[i] = getString(TITLES[i]);
		}
		ListView list = new ListView(this);
		list.setId(android.R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return onCreateOptionsMenu(getMenuInflater(), menu, true);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tapped position indexes SCREENS directly; for example, position 1 opens Audio197839.
		startActivity(new Intent(this, SCREENS[position]));
	}
}
