/*
 * Runs HTTP downloads as an IntentService and reports each stage through local broadcasts that
 * carry the request's extras. onHandleIntent takes one request at a time on the worker thread and
 * hands it to downloadFile. downloadFile sends the downloading broadcast, then writes through
 * FileDownloadHelper with a ProgressListener that sends progress broadcasts. Cancel requests are
 * acted on at once in onStartCommand on the main thread, setting the cancelled flags that
 * onHandleIntent and the listener read; that is why those fields are volatile. broadcastManager is
 * set in onCreate, so no broadcast can go out before it.
 */
package com.mivorio.dev459376.app973202;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public static final String ERROR_MESSAGE = "com.mivorio.dev459376.app973202.extra.ERROR_MESSAGE";
    public static final String ACTION_BROADCAST_CANCELLED = "com.mivorio.dev459376.app973202.FileDownloader.broadcast.CANCELLED";
    public static final String ACTION_BROADCAST_DOWNLOADED = "com.mivorio.dev459376.app973202.FileDownloader.broadcast.DOWNLOADED";
    public static final String ACTION_BROADCAST_DOWNLOADING = "com.mivorio.dev459376.app973202.FileDownloader.broadcast.DOWNLOADING";
    public static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev459376.app973202.FileDownloader.broadcast.ERROR";
    public static final String ACTION_BROADCAST_PROGRESS = "com.mivorio.dev459376.app973202.FileDownloader.broadcast.PROGRESS";
    private static final String ACTION_CANCEL = "com.mivorio.dev459376.app973202.FileDownloader.action.CANCEL";
    private static final String ACCEPT_HEADER = "com.mivorio.dev459376.app973202.extra.ACCEPT_HEADER";
    private static final String FROM_URI = "com.mivorio.dev459376.app973202.extra.FROM_URI";
    private static final String OVERWRITE = "com.mivorio.dev459376.app973202.extra.OVERWRITE";
    private static final String PROGRESS_BYTES = "com.mivorio.dev459376.app973202.extra.PROGRESS_BYTES";
    private static final String TIMESTAMP = "com.mivorio.dev459376.app973202.extra.TIMESTAMP";
    private static final String TOTAL_BYTES = "com.mivorio.dev459376.app973202.extra.TOTAL_BYTES";
    private static final String TO_PATH = "com.mivorio.dev459376.app973202.extra.TO_PATH";
    private static final String UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev459376.app973202.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Replaced for each download; onStartCommand and onDestroy reach the running one through it to
     * flag a cancel.
     */
    ProgressListener progressListener;
    LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;
    /**
     * Source and request time of the current download, written on the worker thread and read by
     * onStartCommand to match cancel requests.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    private File downloadFile(final String fromUri, final String toPath, final String accept,
                              final Collection<String> unacceptableMimeTypes, final boolean overwrite,
                              final Intent requestIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        // A directory target gets a file name guessed from the URL. The exception thrown when none
        // is found is not an IOException, so it passes out of this method uncaught.
        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(
                        getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, fileName);
        }

        // An existing file is returned as is without any network access, so onHandleIntent reports
        // it as downloaded.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        WifiManager wm = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock =
                wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally undoes the acquire; a
                // failed acquire is only logged and the download still goes ahead.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String toFilePath = toFile.getAbsolutePath();

            // Notify that downloading has started
            broadcastDownloading(fromUri, toFilePath, requestIntent);

            // The listener gets its own copy of the request intent for its progress broadcasts.
            this.progressListener = new ProgressListener(fromUri, new Intent(requestIntent));
            ProgressListener listener = this.progressListener;
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = FileDownloadHelper.openConnection(fromUri, accept, null, 30000, 60000);
            // With no connection nothing is written, yet the target file is still returned.
            if (connection != null) {
                if (unacceptableMimeTypes != null
                        && FileDownloadHelper.matchesContentType(connection, unacceptableMimeTypes)) {
                    // Thrown as an IOException so that the catch below broadcasts it as an error
                    // and null is returned. The connection is not read, so it is closed here.
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                FileDownloadHelper.writeToFile(connection, toFile, listener);
            }
            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), requestIntent);
        } finally {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    private void broadcastCancelled(final String fromUri, final Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras are copied first, so the keys put afterwards override entries of the same
        // name. A cancel of every download may come with no extras at all.
        if (requestIntent != null && requestIntent.getExtras() != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(final String fromUri, final String toFilePath, final Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(FROM_URI, fromUri);
        intent.putExtra(TO_PATH, toFilePath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(final String fromUri, final String toFilePath, final Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(FROM_URI, fromUri);
        intent.putExtra(TO_PATH, toFilePath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String fromUri, final String errorMessage,
                                final Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(FROM_URI, fromUri);
        intent.putExtra(ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(final String fromUri, final long progressBytes,
                                   final long totalBytes, final Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(FROM_URI, fromUri);
        intent.putExtra(PROGRESS_BYTES, progressBytes);
        intent.putExtra(TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast, because every broadcast method uses it without a null
        // check.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running listener, so a write in progress sees the cancel
        // at its next progress callback.
        this.cancelled = true;
        if (this.progressListener != null) {
            this.progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was acted on in onStartCommand and is no download.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // OVERWRITE defaults to true and TIMESTAMP to 0; a 0 timestamp is never treated as older
        // by a cancel.
        this.fromUri = intent.getStringExtra(FROM_URI);
        timestamp = intent.getLongExtra(TIMESTAMP, 0);
        String toPath = intent.getStringExtra(TO_PATH);
        String accept = intent.getStringExtra(ACCEPT_HEADER);
        ArrayList<String> mimeTypes = intent.getStringArrayListExtra(UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(OVERWRITE, true);
        if (this.fromUri != null && toPath != null) {
            File destFile = downloadFile(this.fromUri, toPath, accept, mimeTypes, overwrite, intent);
            // A cancel wins over a result: a cancelled download sends only the cancelled
            // broadcast. A null result with no cancel sends nothing more here, since its error was
            // already broadcast inside downloadFile.
            if (cancelled) {
                broadcastCancelled(this.fromUri, intent);
            } else if (destFile != null) {
                broadcastDownloaded(this.fromUri, destFile.getAbsolutePath(), intent);
            }
        } else {
            // A missing source or target is reported as an error with no download attempt.
            broadcastError(this.fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel takes effect while the worker thread is still
        // inside downloadFile. The intent is still passed on to super, which queues it for
        // onHandleIntent to skip.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    String downloadFromUri = intent.getStringExtra(FROM_URI);
                    long timestamp = intent.getLongExtra(TIMESTAMP, 0);
                    // Respect order of calls
                    boolean isOlderAction = timestamp != 0 && this.timestamp != 0 &&
                            timestamp < this.timestamp;
                    // A cancel with no URI stops whatever is running; otherwise it must name the
                    // current non-empty URI and must not predate it. Example: with a current
                    // download timestamp of 200, a cancel stamped 150 is older and ignored, while
                    // 250 or 0 cancels.
                    if (downloadFromUri == null ||
                            ((downloadFromUri.length() > 0 &&
                                    downloadFromUri.equals(this.fromUri) && !isOlderAction))) {
                        this.cancelled = true;
                        if (this.progressListener != null) {
                            this.progressListener.cancelled = true;
                        }
                        // The broadcast names the current download's URI, not the one in the
                        // cancel intent.
                        broadcastCancelled(this.fromUri, intent);
                        stopSelf();
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    final class ProgressListener implements FileDownloadHelper.ProgressCallback {

        /**
         * Set by onStartCommand or onDestroy and read on the worker thread during writing.
         */
        volatile boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent requestIntent;

        ProgressListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        /**
         * Example: 100 MB total gives about 5 MB chunks; 10 MB total gives 0.5 MB, so 2 MB is
         * used. Before setTotalBytes is called the total is 0 and chunks are 2 MB.
         */
        @Override
        public final int getChunkSize() {
            // 5% of total bytes or 2MB for chunks, whatever is bigger
            return Math.max((int)((double)this.totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Sends no progress broadcast once cancelled and returns the flag, so the caller
            // learns of a cancel at its next chunk.
            if (!cancelled) {
                broadcastProgress(this.fromUri, progressBytes, this.totalBytes,
                        this.requestIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Chunk sizes and progress broadcasts use 0 until this is called.
            this.totalBytes = totalBytes;
        }
    }
}
