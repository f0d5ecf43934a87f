/*
 * Turns millisecond positions and second counts into clock text. It puts byte counts into format
 * strings as localized short sizes, and turns bytes into kilobytes for progress bars.
 */
package com.mivorio.dev459376.app973202;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Playback times as the screens show them.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * A position in milliseconds as m:ss, or h:mm:ss from an hour on.
     */
    public static String formatPosition(int millis) {
        // Negative positions show as 0:00. For example, 3725000 ms is 3725 s, which is 1 hour, 2
        // minutes and 5 seconds, shown as "1:02:05"; 65000 ms gives "1:05".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    /**
     * A length in seconds, as formatPosition shows it.
     */
    public static String formatDuration(int seconds) {
        // The product fits an int only up to 2147483 seconds.
        return formatPosition(seconds * 1000);
    }

    /**
     * The bytes downloaded and the total, in short sizes, put into the format's two places.
     */
    public static String formatDownloadProgress(Context context, long bytes, long total, String format) {
        // The format needs two string placeholders, with the downloaded size first.
        return String.format(format, Formatter.formatShortFileSize(context, bytes), Formatter.formatShortFileSize(context, total));
    }

    /**
     * The bytes downloaded, in a short size, put into the format's place.
     */
    public static String formatDownloadedBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /**
     * A byte count in kilobytes, which fits a progress bar's int range.
     */
    public static int scaleBytes(long bytes) {
        // Truncates, so 5000 bytes give 4.
        return (int) (bytes / 1024);
    }
}
