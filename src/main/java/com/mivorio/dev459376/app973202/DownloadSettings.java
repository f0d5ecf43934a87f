/*
 * Reports a fixed setting: isEnabled() always returns true, because ENABLED is a compile-time
 * constant.
 */
package com.mivorio.dev459376.app973202;

/**
 * The app's download setting: episodes may be downloaded to the audio cache.
 */
public final class DownloadSettings {

    private static final boolean ENABLED = true;

    private DownloadSettings() {
    }

    public static boolean isEnabled() {
        return ENABLED;
    }
}
