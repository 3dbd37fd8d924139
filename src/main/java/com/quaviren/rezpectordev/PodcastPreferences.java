package com.quaviren.rezpectordev;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The podcast settings kept in shared preferences.
 */
public class PodcastPreferences {

    private static final String PREFERENCES_NAME = "com.quaviren.rezpectordev.PodcastPreferences";
    private static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    /**
     * @return The stored player type, STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return PlayerType.valueOf(preferences.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
