/*
 * Read-only view of each source URI's download progress and cache state, for list adapters.
 */
package com.mivorio.dev459376.app973202;

/**
 * What a list needs of the audio cache to show each item's download.
 */
public interface AudioCacheController {
    int getProgress(String fromUri);

    CacheItem.CacheState getStatus(String fromUri);
}
