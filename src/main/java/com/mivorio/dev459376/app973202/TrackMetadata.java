/*
 * Holds the listener counts, the source status, the bitrate and the song title read for a track,
 * with one shared instance standing for nothing read.
 */
package com.mivorio.dev459376.app973202;

/**
 * What a stream server's status page or a file's tags tell of a track.
 */
public class TrackMetadata {

    private static final TrackMetadata EMPTY = new TrackMetadata();

    /** 1 while the stream's source is connected, 0 otherwise. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    /**
     * Package-private so StreamMetadataTask can set it; it starts as an empty string rather than
     * null.
     */
    String songTitle = "";

    /** The one metadata that stands for none read. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
