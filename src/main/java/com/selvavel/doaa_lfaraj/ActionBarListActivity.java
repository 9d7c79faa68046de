/*
 * Abstract base activity whose subclasses must implement the list item click handler.
 */
package com.selvavel.doaa_lfaraj;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity
	implements AdapterView.OnItemClickListener {

}
