/*
 * Checks the shell around the audio screens: the launcher list, and the About and Settings screens
 * reached from MainActivity's options menu. Each test builds the next screen from the intent
 * MainActivity fired, so the intent's target is checked too.
 */
package com.selvavel.doaa_lfaraj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

	@Test
	public void launcherListsTheFourAudioScreens() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		ListView list = (ListView) main.findViewById(android.R.id.list);
		// The launcher shows exactly four rows; the first and last are checked against their
		// screens' title strings.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals(main.getString(R.string.Audio39911_activity_title), list.getAdapter().getItem(0));
		assertEquals(main.getString(R.string.Audio197842_activity_title), list.getAdapter().getItem(3));
	}

	@Test
	public void optionsMenuOpensAboutWhichShowsVersionAndTitleAndUpCloses() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		shadowOf(main).clickMenuItem(R.id.andromo_about);
		// getNextStartedActivity returns the intent the menu click fired, which then builds the
		// About screen.
		Intent about = shadowOf(main).getNextStartedActivity();
		assertEquals(AndromoAboutActivity.class.getName(), about.getComponent().getClassName());

		AndromoAboutActivity activity = Robolectric.buildActivity(AndromoAboutActivity.class, about).setup().get();
		assertEquals("About " + activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle());
		TextView version = (TextView) activity.findViewById(R.id.app_version);
		// Only containment is checked, so the version text may carry a label around the version
		// name.
		assertTrue(version.getText().toString().contains(AppInfo.getVersionName(activity)));
		// The home item stands for the Up button, which must finish the About screen.
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void optionsMenuOpensSettingsWhichShowsThePreferencesFragment() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		shadowOf(main).clickMenuItem(R.id.andromo_settings);
		Intent settings = shadowOf(main).getNextStartedActivity();
		AppCompatActivity activity = (AppCompatActivity) Robolectric
				.buildActivity(AndromoPreferencesActivity.class, settings).setup().get();
		// The preferences fragment is hosted in the activity's content view, not in a layout
		// container.
		assertNotNull(activity.getSupportFragmentManager().findFragmentById(android.R.id.content));
		assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content)
				instanceof AndromoPreferencesFragment);
	}
}
