/*
 * Reads the player choice from the default shared preferences, where it is stored as the name of a
 * PlayerType constant.
 */
package com.selvavel.doaa_lfaraj;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * The player settings, in the app's default shared preferences.
 */
final class PodcastPreferences {

	static final String PLAYER_TYPE = "player_type";

	private PodcastPreferences() {
	}

	/** The PlayerType named by the player_type preference; STREAM when it is not set. */
	static PlayerType getPlayerType(Context context) {
		// valueOf throws IllegalArgumentException when the stored text matches no constant name.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PLAYER_TYPE, PlayerType.STREAM.name()));
	}
}
