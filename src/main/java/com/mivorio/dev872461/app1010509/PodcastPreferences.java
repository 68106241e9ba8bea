/*
 * Answers the screens' player settings with fixed values, so the context passed in is never read
 * and every caller gets the same answer.
 */
package com.mivorio.dev872461.app1010509;

import android.content.Context;

/** The player settings the screens read. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The app has a single player type, the streaming one. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
