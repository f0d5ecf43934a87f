/*
 * Shows the preference screen from podcast_preferences and reads the chosen play mode back out of
 * the default shared preferences.
 */
package com.mivorio.dev459376.app973202;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The podcast's settings: the play mode.
 */
public class PodcastPreferences extends PreferenceActivity {

    static final String KEY_PLAY_MODE = "play_mode";

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.podcast_preferences);
    }

    public static PlayMode getPlayMode(Context context) {
        String mode = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAY_MODE, PlayMode.STREAM.name());
        // The stored text must be a PlayMode constant's name, or valueOf throws
        // IllegalArgumentException. With nothing stored, STREAM is used.
        return PlayMode.valueOf(mode);
    }
}
