/*
 * Leaves the reading to subclasses through doInBackground. It delivers their result, null
 * included, to the listener in onPostExecute, which AsyncTask runs on the main thread.
 */
package com.mivorio.dev459376.app973202;

import android.os.AsyncTask;

/**
 * Reads a track's metadata in the background and hands it, or null when it could not be read, to
 * its listener on the main thread.
 */
public abstract class MetadataTask<Source> extends AsyncTask<Source, Void, TrackMetadata> {

    public interface Listener {
        void onComplete(TrackMetadata metadata);
    }

    private final Listener listener;

    protected MetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onComplete(metadata);
    }
}
