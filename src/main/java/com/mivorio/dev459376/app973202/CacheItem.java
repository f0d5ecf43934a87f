/*
 * Holds one cache entry's state as plain public fields. CacheState maps each state to a string
 * resource for display. copy() gives a separate snapshot, so a caller can change one entry without
 * touching the other.
 */
package com.mivorio.dev459376.app973202;

import android.content.Context;

/**
 * One entry of the audio cache: the file downloaded for a URI, its state and progress.
 */
public class CacheItem {

    /**
     * Each state carries the string resource id of its label, which is read through a Context only
     * when shown.
     */
    public enum CacheState {
        NONE(R.string.status_none),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        READY(R.string.status_ready),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped);

        private final int labelId;

        CacheState(int labelId) {
            this.labelId = labelId;
        }

        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    /** True once the file is downloaded and kept (pinned). */
    public boolean cached;
    /** The name of the downloaded file in the cache's folder, empty when there is none. */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /** The saved playback position, -1 when none was saved. */
    public int progress = -1;

    /**
     * A fresh entry: not cached, no file name, state NONE and progress -1.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies field by field. fileName is a String and state an enum, both immutable, so sharing
     * them between copies lets no change pass from one to the other.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.cached = cached;
        item.fileName = fileName;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
