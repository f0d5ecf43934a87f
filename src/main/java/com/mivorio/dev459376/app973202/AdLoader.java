/*
 * Offers static load and reset hooks that do nothing, and a runAfterAd that runs its Runnable on
 * the caller's thread before returning.
 */
package com.mivorio.dev459376.app973202;

import android.app.Activity;

/**
 * Stand-in for the ad service, which is not rebuilt here: it loads and shows no ad, and runs what
 * runAfterAd is given at once.
 */
public final class AdLoader {

    private AdLoader() {
    }

    public static void load() {
    }

    public static void reset() {
    }

    public static void runAfterAd(Activity activity, Runnable afterAd) {
        afterAd.run();
    }
}
