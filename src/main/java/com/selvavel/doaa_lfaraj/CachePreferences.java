/*
 * Both switches return true unconditionally, so every caller takes the cache-on, auto-download
 * path and no stored setting is read.
 */
package com.selvavel.doaa_lfaraj;

/**
 * The audio cache settings. The settings screen offers no cache options (and callers pass no
 * Context), so they keep their defaults: the cache is on, and downloads left queued are started
 * again when a screen checks its tracks.
 */
final class CachePreferences {

	private CachePreferences() {
	}

	static boolean isCacheEnabled() {
		return true;
	}

	static boolean isAutoDownloadEnabled() {
		return true;
	}
}
