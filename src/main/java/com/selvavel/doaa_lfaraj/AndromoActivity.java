/*
 * Base activity whose onCreate runs the subclass layout hook, installs the layout's toolbar when a
 * subclass enables it, and shows the Up arrow only when a parent screen is declared. Choosing Up
 * starts the first parent class name with clear-top and single-top flags and then finishes this
 * screen, while the settings and About items each start their own activity. Subclasses opt in by
 * overriding the boolean hooks, which all default to false.
 */
package com.selvavel.doaa_lfaraj;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: content hook, toolbar, parent (Up) navigation and the common options
 * menu (settings and About).
 */
public class AndromoActivity extends AppCompatActivity {

	/** Tells whether a screen has a parent screen to go Up to. */
	static class ParentNavigator {
		/**
		 * An activity outside this hierarchy, or one whose parent array is null or empty, counts
		 * as having no parent.
		 */
		boolean isReachable(Activity activity, String style) {
			if (!(activity instanceof AndromoActivity)) {
				return false;
			}
			String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
			return parents != null && parents.length > 0;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The subclass layout must be set before the toolbar lookup below, or findViewById has no
		// toolbar to find.
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}
		ActionBar ab = getSupportActionBar();
		// With the default isParentReachable of false no Up arrow appears, so navigateUp is
		// reached only from subclasses that override it.
		if (ab != null && isParentReachable()) {
			ab.setDisplayHomeAsUpEnabled(true);
		}
		onToolbarSwatchReady(-1, -1);
	}

	/** Sets the screen's layout; called by onCreate. */
	protected void setContentView() {
	}

	protected boolean isParentReachable() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isToolbarEnabled() {
		return false;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	/** Called once the toolbar colours are known; -1 means no colour. */
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
	}

	protected String getActivityTypeForAnalytics() {
		return "";
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/** Adds the common items (settings, About) to a screen's options menu. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDashboard) {
		inflater.inflate(R.menu.andromo_options_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			if (isParentReachable()) {
				navigateUp();
				return true;
			}
			// Up that is not handled here falls through to super.onOptionsItemSelected.
			break;
		case R.id.andromo_settings:
			startActivity(new Intent(this, AndromoPreferencesActivity.class));
			return true;
		case R.id.andromo_about:
			startActivity(new Intent(this, AndromoAboutActivity.class));
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Goes back to the first parent screen, reusing it when it is already in the back stack. */
	private void navigateUp() {
		Intent up = new Intent();
		// Element 0 must exist: a subclass that returns true from isParentReachable must also name
		// at least one parent class, or this line throws.
		up.setClassName(this, getParentClassNamesArray()[0]);
		// CLEAR_TOP removes the screens above an existing parent instance and SINGLE_TOP reuses
		// that instance instead of creating a new one; finish then drops this screen.
		up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(up);
		finish();
	}
}
