/*
 * A plain enum with no data; callers branch on the value to choose streaming or caching first.
 */
package com.mivorio.dev459376.app973202;

/**
 * How an episode is played: streamed, or downloaded to the cache first and played from there.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
