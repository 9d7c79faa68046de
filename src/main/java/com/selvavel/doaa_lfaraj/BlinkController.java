/*
 * Schedules the toggle through one Handler bound to the main looper, so start, stop and every tick
 * share one message queue.
 */
package com.selvavel.doaa_lfaraj;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable every 500 ms on the main thread, from start() until stop(); the Runnable toggles
 * what blinks.
 */
final class BlinkController {

	private static final long PERIOD_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	BlinkController(final Runnable toggle) {
		tick = new Runnable() {
			@Override
			public void run() {
				toggle.run();
				// Reposting itself after each toggle keeps the tick going until stop() removes it;
				// the first toggle comes one period after start().
				handler.postDelayed(this, PERIOD_MS);
			}
		};
	}

	/** Starts blinking; a second start does not blink twice as fast. */
	void start() {
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, PERIOD_MS);
	}

	void stop() {
		handler.removeCallbacks(tick);
	}
}
