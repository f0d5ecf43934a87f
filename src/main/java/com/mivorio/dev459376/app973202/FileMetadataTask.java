/*
 * Reads a track's title and bitrate with MediaMetadataRetriever on a background thread, and
 * MetadataTask hands the result to the listener. Any runtime failure, such as an unreadable
 * source, gives null.
 */
package com.mivorio.dev459376.app973202;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track file, or of a remote track, by its uri.
 */
public class FileMetadataTask extends MetadataTask<String> {

    public FileMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // HTTP and HTTPS uris go through the overload that takes request headers, here an
            // empty map.
            if (uris[0].startsWith("http://") || uris[0].startsWith("https://")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0].startsWith("file://") ? uris[0].substring(7) : uris[0]);
            }
            return read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Release is always tried and any exception from it ignored, so the result already
                // chosen is still returned.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    static TrackMetadata read(MediaMetadataRetriever retriever) {
        TrackMetadata metadata = new TrackMetadata();
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (title != null) metadata.songTitle = title;
        // The bitrate is in bits per second and is divided by 1000 to get kbps: "128000" gives
        // 128. Non-numeric text throws NumberFormatException, which doInBackground catches and
        // turns into null.
        if (bitrate != null) metadata.bitrate = Integer.parseInt(bitrate) / 1000;
        return metadata;
    }
}
