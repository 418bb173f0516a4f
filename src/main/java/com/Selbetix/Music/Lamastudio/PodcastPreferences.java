/*
 * Reads the player type from the default shared preferences under the key "player_type".
 */
package com.Selbetix.Music.Lamastudio;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The stored player type, STREAM when none is stored.
     */
    static PlaybackMode getPlayerType(Context context) {
        // The value is stored as the constant's name; a name that matches no PlaybackMode makes
        // valueOf throw IllegalArgumentException.
        return PlaybackMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlaybackMode.STREAM.name()));
    }
}
