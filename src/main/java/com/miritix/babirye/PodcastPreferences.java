/*
 * Reads the chosen player by its enum name and falls back to STREAM when the preference is unset;
 * a stored name that matches no PlayerType constant makes valueOf throw IllegalArgumentException.
 */
package com.miritix.babirye;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the default shared preferences.
 */
public final class PodcastPreferences {
    static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
