/*
 * Abstract dashboard activity whose subclasses must implement the list item click handler.
 */
package com.selvavel.doaa_lfaraj;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity
	implements AdapterView.OnItemClickListener {

}
