/*
 * Sets up the parameterised runs shared by the audio screen tests. The runner builds one instance
 * for each entry of screens(), and startRig gives each test a fresh AppRig with external storage
 * mounted. open then taps the launcher row and keeps the controller so subclasses can drive later
 * lifecycle steps on it.
 */
package com.selvavel.doaa_lfaraj;

import android.app.Activity;
import android.os.Environment;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Arrays;
import java.util.Collection;

/**
 * What the audio screen tests share: each test runs once for each of the four screens (by launcher
 * row), with the app's services run by an AppRig and the screen opened from the launcher.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public abstract class AudioScreensBase {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
	public static Collection<Object[]> screens() {
		// The first value is the launcher row passed to rig.open. The second is the screen name,
		// which also prefixes the per-screen resources and files that the subclasses look up.
		return Arrays.asList(new Object[][] { { 0, "Audio39911" }, { 1, "Audio197839" }, { 2, "Audio197841" }, { 3, "Audio197842" } });
	}

	final int row;
	final String name;
	AppRig rig;
	ActivityController<? extends Activity> controller;

	AudioScreensBase(int row, String name) {
		this.row = row;
		this.name = name;
	}

	@Before
	public void startRig() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		rig = new AppRig();
	}

	/** Opens the screen by tapping its launcher row. */
	Activity open() {
		controller = rig.open(row);
		return controller.get();
	}
}
