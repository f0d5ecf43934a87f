/*
 * Callback for a named cache file entering a new cache state.
 */
package com.mivorio.dev459376.app973202;

public interface StatusListener {
    void onStatusChanged(String fileName, CacheItem.CacheState state);
}
