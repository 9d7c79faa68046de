/*
 * Checks what each screen does when it opens. It shows its three-track list and starts track_01.
 * It also binds an AudioCacheService that reads the screen's own name-prefixed _cache.dat file,
 * which is written when the cache service ends after a fresh install.
 */
package com.selvavel.doaa_lfaraj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;

import java.io.DataOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The four audio screens, each opened from the launcher as a user opens it.
 */
public class AudioScreensTest extends AudioScreensBase {

	public AudioScreensTest(int row, String name) {
		super(row, name);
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
		// The cache map is written under the screen's name before opening, so only a service that
		// reads that file will report the URL as cached.
		DataOutputStream out = new DataOutputStream(rig.app.openFileOutput(name + "_cache.dat", 0));
		saved.writeTo(out);
		out.close();
		open();
		AudioCacheService cache = (AudioCacheService) rig.service(AudioCacheService.class.getName());
		assertTrue(rig.until(() -> cache.isCached("http://127.0.0.1/a.mp3")));
	}

	/** On a fresh install the screen's cache file does not exist yet; it is written when the cache service ends. */
	@Test
	public void aFreshInstallWritesItsCacheFileWhenTheCacheServiceEnds() {
		// Counting starts before the open, so a single LOADED broadcast shows the cache service
		// has finished loading.
		AtomicInteger loaded = rig.count("com.selvavel.doaa_lfaraj.AudioCache.broadcast.LOADED");
		controller = rig.open(row);
		assertTrue(rig.until(() -> loaded.get() == 1));
		controller.pause().stop().destroy();
		// Its last client gone, Android ends the service.
		rig.service(AudioCacheService.class.getName()).onDestroy();
		assertTrue(rig.until(() -> rig.app.getFileStreamPath(name + "_cache.dat").exists()));
	}
}
