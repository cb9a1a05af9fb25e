/*
 * Reads the player type the user chose from the default shared preferences.
 */
package com.mivorio.dev413647.app993486;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the user's player preferences.
 */
public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	public static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString("PlayerType", PlayerType.STREAM.name());
		// Stored by enum name; an unset key gives STREAM, and valueOf throws for a name no
		// PlayerType constant has.
		return PlayerType.valueOf(name);
	}
}
