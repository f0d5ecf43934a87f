/*
 * Wraps an activity and an Intent in a Runnable, so starting the Intent can be deferred and handed
 * to AdLoader.runAfterAd.
 */
package com.mivorio.dev459376.app973202;

import android.app.Activity;
import android.content.Intent;

/**
 * Part of the ad service stand-in (see AdLoader): starts the given Intent once the ad is done.
 */
public class AdIntentLauncher implements Runnable {

    private final Activity activity;
    private final Intent intent;

    public AdIntentLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
