/*
 * Holds one integer constant naming the content ad's placement; the class has no instances.
 */
package com.mivorio.dev459376.app973202;

/**
 * Stand-in for the ad service's settings (see AdLoader): the placement of the content ad.
 */
public final class AdConfig {

    private AdConfig() {
    }

    public static final class Placement {
        public static final int contentAd = 0;
    }
}
