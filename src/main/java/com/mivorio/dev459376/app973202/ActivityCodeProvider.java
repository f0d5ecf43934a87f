/*
 * Maps a screen to an index by matching its class's simple name.
 */
package com.mivorio.dev459376.app973202;

/**
 * A screen's code: its place among the app's top-level screens, or -1 when it is not one of them.
 */
public final class ActivityCodeProvider {

    private ActivityCodeProvider() {
    }

    public static int getActivityCode(MivorioActivity activity) {
        // Compares simple names, not full class names; a name listed twice yields its first
        // position.
        return java.util.Arrays.asList(activity.getParentClassNamesArray()).indexOf(activity.getClass().getSimpleName());
    }
}
