/*
 * Wraps one MediaPlayer and gates seeking on a flag that the service keeps current.
 */
package com.selvavel.doaa_lfaraj;

import android.media.MediaPlayer;

/**
 * The player AudioService plays through, with what it can do for the track it holds: a prepared
 * track that is not a live stream can be sought.
 */
class MediaController {

	enum Action { SEEK_TO }

	final MediaPlayer player;
	/** Set by the service as its track is prepared, paused or dropped. */
	boolean seekable;

	MediaController(MediaPlayer player) {
		this.player = player;
	}

	boolean supports(Action action) {
		return action == Action.SEEK_TO && seekable;
	}

	void seekTo(int ms) {
		// A seek while not seekable is dropped silently rather than passed to the player.
		if (supports(Action.SEEK_TO)) {
			player.seekTo(ms);
		}
	}
}
