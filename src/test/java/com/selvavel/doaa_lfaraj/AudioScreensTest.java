package com.selvavel.doaa_lfaraj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.Collection;

/**
 * The four audio screens, each opened from the launcher as a user opens it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensTest {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] { { 0, "Audio39911" }, { 1, "Audio197839" }, { 2, "Audio197841" }, { 3, "Audio197842" } });
	}

	private final int row;
	private final String name;
	private AppRig rig;
	private ActivityController<? extends Activity> controller;

	public AudioScreensTest(int row, String name) {
		this.row = row;
		this.name = name;
	}

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		rig = new AppRig();
	}

	/** Opens the screen by tapping its launcher row. */
	private Activity open() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		ListView list = (ListView) main.findViewById(android.R.id.list);
		list.performItemClick(list.getChildAt(row), row, row);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(MainActivity.SCREENS[row].getName(), intent.getComponent().getClassName());
		controller = Robolectric.buildActivity(MainActivity.SCREENS[row].asSubclass(Activity.class), intent).setup();
		rig.run();
		return controller.get();
	}

	@Test
	public void opensWithItsPlaylistAndStartsTrackZero() {
		Activity screen = open();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		assertEquals(3, list.getAdapter().getItemCount());
		assertTrue(rig.until(() -> rig.audio.isPlaying()));
		assertEquals("track_01.mp3", rig.audio.getCurrentItem().uri);
	}

	@Test
	public void bindsTheCacheServiceOnItsOwnCacheFile() throws Exception {
		AudioCacheMap saved = new AudioCacheMap();
		saved.setItemDownloaded("http://127.0.0.1/a.mp3", true);
		DataOutputStream out = new DataOutputStream(rig.app.openFileOutput(name + "_cache.dat", 0));
		saved.writeTo(out);
		out.close();
		open();
		AudioCacheService cache = (AudioCacheService) rig.service(AudioCacheService.class.getName());
		assertTrue(rig.until(() -> cache.isCached("http://127.0.0.1/a.mp3")));
	}
}
