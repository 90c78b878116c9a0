package com.galravik.unitedstatesradio;

import android.content.Context;

/**
 * The app's playback preferences.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The stored player type; STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(context.getSharedPreferences("com.galravik.unitedstatesradio.PodcastPreferences",
            Context.MODE_PRIVATE).getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
