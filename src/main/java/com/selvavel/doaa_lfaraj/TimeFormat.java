/*
 * Turns millisecond play positions into minute:second text for display.
 */
package com.selvavel.doaa_lfaraj;

import java.util.Locale;

/**
 * Formats play times.
 */
final class TimeFormat {

	private TimeFormat() {
	}

	/** A time in milliseconds as "m:ss", e.g. 75000 gives "1:15"; minutes do not wrap into hours. */
	static String format(int ms) {
		// Negative times clamp to 0:00, and integer division drops partial seconds, e.g. 75999
		// still gives 1:15.
		int seconds = Math.max(ms, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
