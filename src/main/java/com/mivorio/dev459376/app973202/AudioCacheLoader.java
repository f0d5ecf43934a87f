/*
 * Handles one request at a time on the IntentService worker thread. It reads the cache file named
 * in the FILENAME extra into a fresh AudioCacheMap. Unless the load was cancelled, it publishes
 * the map with AudioCacheService.putCache. It then broadcasts the outcome locally, under an action
 * that ends in that outcome. Destroying the service cancels the load in progress through the
 * shared token.
 */
package com.mivorio.dev459376.app973202;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a saved audio cache file in the background, registers the map with AudioCacheService under
 * the file's name and answers LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Token of the request in progress, null between requests; volatile because onDestroy reads it
     * on the main thread while the worker sets it.
     */
    private volatile CancelToken cancelToken;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        CancelToken token = cancelToken;
        if (token != null) token.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev459376.app973202.extra.FILENAME");
        String outcome;
        CancelToken token = new CancelFlag();
        cancelToken = token;
        try {
            // An absent or empty name is reported as ERROR, not FILE_NOT_FOUND, since a plain
            // IOException is thrown.
            if (filename == null || filename.length() == 0) throw new IOException("No cache file name");
            AudioCacheMap cache = new AudioCacheMap();
            cache.load(this, filename, token);
            // A cancelled load leaves a partial map, so it is discarded instead of registered.
            if (token.isCancelled()) {
                outcome = "CANCELLED";
            } else {
                AudioCacheService.putCache(filename, cache);
                outcome = "LOADED";
            }
        } catch (FileNotFoundException e) {
            outcome = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            outcome = "ERROR";
        }
        cancelToken = null;
        Intent message = new Intent("com.mivorio.dev459376.app973202.AudioCacheLoader.broadcast." + outcome);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every request extra, so receivers can match the reply to their request.
        message.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
    }
}
