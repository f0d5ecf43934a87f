/*
 * Keeps one in-memory audio cache map keyed by source URI, starts downloads into it, and loads or
 * saves whole maps by file name, all through local broadcasts exchanged with downloader, loader,
 * saver and updater services. A download request sets the URI to QUEUED, puts the service in the
 * foreground, raises activeDownloads and adds the URI to pendingDownloads. FileDownloaderReceiver
 * then moves the entry through its states, and each end result lowers the count. At zero the map
 * is saved if it changed and the foreground notification is removed. Every status change stamps
 * lastChangeTime and each finished save sets lastSaveTime, which is how isChanged decides. The
 * static audioCaches registry is where maps are handed over by file name, since intents carry only
 * the name.
 */
package com.mivorio.dev459376.app973202;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Assigned in onCreate and used by every broadcast method, so no broadcast may be sent before
     * onCreate has run.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Number of downloads that put the service in the foreground. Each end result for a pending
     * URI lowers it, and it is clamped at zero; reaching zero triggers a save and stopForeground.
     */
    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Name of the cache file whose save is running, or "". startSaver refuses a second save of the
     * same name, and the saver receiver only reacts to results for this name before clearing it.
     */
    private String savingFile;
    /**
     * Set to saveStartTime when a save reports SAVED; compared with lastChangeTime in isChanged.
     */
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Stamped by cacheListener on every status change and by the loader receiver after a load or
     * merge.
     */
    private long lastChangeTime;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name passed to the last loadCache call, or "". loadCache will not ask again for the same
     * name, and loader results for normal loads are only acted on when they match it.
     */
    private String loadingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * URIs this service is tracking as downloading. It is kept null rather than empty: each
     * handler that removes the last entry sets it back to null, so every reader checks for null
     * first.
     */
    private Set<String> pendingDownloads;
    /**
     * Name of the file that backs cache, or "" before selectCache runs. Download requests carry it
     * so result broadcasts can be matched to this map after a switch.
     */
    private String currentFileName = "";
    private String queuedFileName = "";
    /**
     * Optional extra listener; cacheListener forwards each status change to it when it is
     * non-null.
     */
    private StatusListener statusListener;
    /**
     * Process-wide registry from cache file name to map, created lazily by putCache. Because it is
     * static, maps left here outlive this service instance.
     */
    private static Map<String,AudioCacheMap> audioCaches;
    /**
     * Passed as the first constructor argument to every AudioCacheMap created here.
     */
    static int getDefaultCacheSize() { return 1024; }
    /**
     * Turns a delete result reported by the map into a DELETED broadcast or, on failure, into an
     * ERROR broadcast that carries a localized message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String fileName, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fileName, path);
            } else {
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created during field initialization, before onCreate. onCreate replaces it only when it is
     * null or the EMPTY map.
     */
    private AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
    /**
     * Every status change goes through here, so lastChangeTime is stamped before listeners are
     * told. That stamp is what makes isChanged true and lets a later saveIfChanged write the map.
     */
    private StatusListener cacheListener = new StatusListener() {
        @Override
        public void onStatusChanged(String fileName, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fileName, status);
            if (statusListener != null)
                statusListener.onStatusChanged(fileName, status);
        }
    };
    /**
     * The status is sent as the enum constant's name string, so receivers must convert it back
     * with valueOf.
     */
    private void broadcastStatusChange(String fileName, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev459376.app973202.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev459376.app973202.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev459376.app973202.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Counts one more active download on each call. Every call reuses the same notification id, so
     * repeated calls replace a single foreground notification instead of adding new ones.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads += 1;
        final int notifyId = R.id.audio_download_notification;
        startForeground(notifyId, notification);
    }

    /**
     * With a live instance the save happens directly, and only if something changed. Otherwise the
     * service is started with SAVE_CACHE and ONLY_IF_CHANGED and no FILENAME, so onStartCommand
     * falls back to that instance's currentFileName and its own isChanged.
     */
    static void requestSave(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
        } else {
            Intent intent = new Intent("com.mivorio.dev459376.app973202.AudioCache.action.SAVE_CACHE",
                    null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev459376.app973202.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    /**
     * Null or empty names are ignored. A null map removes the entry for the name, and any other
     * map replaces it.
     */
    static public void putCache(String filename, AudioCacheMap cache)
    {
        if (filename != null && filename.length() > 0)
        {
            if (audioCaches == null)
                audioCaches = new ConcurrentHashMap<>();
            if (audioCaches != null)
            {
                if (cache != null)
                    audioCaches.put(filename, cache);
                else
                    audioCaches.remove(filename);
            }
        }
    }

    /**
     * Stores a "notfound_" + path flag in the private "AudioCacheService" preferences.
     * preloadCache reads the flag so it never asks the loader for that file again. apply writes in
     * the background.
     */
    private static void markNotFound(Context context, String path) {
        if (path == null || path.length() <= 0)
            return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putBoolean("notfound_" + path, true);
            editor.apply();
        }
    }

    /**
     * The saver intent carries only the file name, so the map is first published in the static
     * registry under that name. saveStartTime is recorded here so that a SAVED result can later
     * move lastSaveTime to the moment the save began. A second request for a name that is already
     * being saved is dropped.
     */
    private void startSaver(String currentFilePath, AudioCacheMap cache) {
        if (currentFilePath == null || currentFilePath.length() <= 0 || cache == null)
            return;
        if (currentFilePath.equals(savingFile))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.putCache(currentFilePath, cache);
        intent.putExtra("com.mivorio.dev459376.app973202.extra.FILENAME", currentFilePath);
        savingFile = currentFilePath;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * If no map is registered under the name, a fresh empty map is registered and a load from disk
     * is started. When the loader reports LOADED for the current name, this runs again with load
     * true; if the registry then holds a different map, entries of the map in use are merged into
     * it before it takes over. With load false the registered map replaces the current one with no
     * merge.
     */
    private void selectCache(String filename, boolean load) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            this.cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            this.cache.statusListener = cacheListener;
            AudioCacheService.putCache(filename, this.cache);

            // Try to load the cache
            loadCache(filename);

        } else {
            // Set the listener
            cache.deleteListener = deleteListener;
            cache.statusListener = cacheListener;

            if (load) {
                // Merge any existing cache into the new one
                if (this.cache != null && cache != this.cache) {
                    cache.mergeFrom(this.cache);
                }
            }

            this.cache = cache;
        }
        // Set in both branches, so later downloads and loader results are matched against the new
        // name.
        currentFileName = filename;
    }

    /**
     * Returns null for a null or empty name and whenever putCache has never run.
     */
    public static AudioCacheMap getCache(String filename)
    {
        if (filename != null && filename.length() > 0 && audioCaches != null)
            return audioCaches.get(filename);
        return null;
    }

    /**
     * Saves the current map under currentFileName, but only when a change was recorded after the
     * last completed save started.
     */
    private void saveIfChanged() {
        boolean isChanged = isChanged();
        if (isChanged) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Sent instead of starting a download when the map already has an existing file for the URI.
     */
    private void broadcastAlreadyInCache(String fromUrl, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev459376.app973202.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev459376.app973202.extra.FROM_URI", fromUrl);
        intent.putExtra("com.mivorio.dev459376.app973202.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * True only when a status change was recorded after the last completed save started.
     * lastSaveTime takes the start time of the save once the saver reports SAVED, so a change made
     * while that save ran still counts.
     */
    private boolean isChanged() { return lastChangeTime > lastSaveTime; }

    /**
     * Built once and reused. PROGRESS updates change this same builder, so startDownload clears
     * the content text before building its first notification. The channel id "audio_cache" must
     * match the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns -1 when there is no map, for example after onDestroy.
     */
    @Override
    public int getProgress(String fromUri) {
        int progress = -1;
        if (cache != null)
            progress = cache.getProgress(fromUri);
        return progress;
    }

    /**
     * This and the two setters below do nothing when there is no map.
     */
    public void setProgress(String fromUri, int progress) {
        if (cache != null)
            cache.setProgress(fromUri, progress);
    }

    public void setProgressWithStatus(String fromUri, int progress, CacheItem.CacheState status)
    {
        if (cache != null)
            cache.setProgressWithStatus(fromUri, progress, status);
    }

    public void setStatus(String fromUri, CacheItem.CacheState status)
    {
        if (cache != null)
            cache.setStatus(fromUri, status);
    }

    /**
     * A broadcast belongs to this service when its AUDIO_CACHE_FILENAME equals currentFileName, or
     * when the current map reports the URI as downloaded. For example, a download requested under
     * "a" still arrives after a switch to "b", but is handled only if b's map reports that URI as
     * downloaded.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.mivorio.dev459376.app973202.extra.AUDIO_CACHE_FILENAME");
            boolean matchesCurrentFileName = (audioCacheFileName != null && audioCacheFileName.equals(currentFileName));
            // Adds the URI to pending so that the DOWNLOADED, CANCELLED or ERROR result can later
            // find it and lower the count.
            if ("com.mivorio.dev459376.app973202.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev459376.app973202.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (matchesCurrentFileName || cache.isDownloaded(fromUri))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev459376.app973202.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPending(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.mivorio.dev459376.app973202.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev459376.app973202.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean matchesCacheFile = matchesCurrentFileName || cache.isDownloaded(fromUri);
                    if (matchesCacheFile) {
                        String toPath = intent.getStringExtra("com.mivorio.dev459376.app973202.extra.TO_PATH");
                        // A finished download is pinned and then marked DOWNLOADED in the current
                        // map.
                        cache.setPinned(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // The play intent is fired here only when the downloader echoed one back.
                        // A cancelled PendingIntent is ignored.
                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev459376.app973202.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent playIntent = (PendingIntent) intent.getParcelableExtra("com.mivorio.dev459376.app973202.extra.AUTOPLAY_INTENT");
                            if (playIntent != null)
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore
                                }
                        }

                        // Computed before the URI is removed below, because after the removal
                        // isPending would return false.
                        boolean isPendingDownload = matchesCurrentFileName || isPending(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Only tracked downloads lower the count. At zero the map is saved first,
                        // while its final statuses are in place, and then the foreground
                        // notification is removed (true).
                        if (isPendingDownload) {
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // If from a different cache, then update that cache
                    if (!matchesCurrentFileName) {
                        // A download for a different file. Maybe a different view is listening.
                        String path = intent.getStringExtra("com.mivorio.dev459376.app973202.extra.TO_PATH");

                        // Sanity check
                        if (audioCacheFileName != null && audioCacheFileName.length() > 0 && fromUri != null && fromUri.length() > 0 &&
                                path != null && path.length() > 0) {

                            // Post a background task to store this file entry
                            Intent updaterIntent = new Intent("com.mivorio.dev459376.app973202.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());  // Copy extras
                            updaterIntent.putExtra("com.mivorio.dev459376.app973202.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            updaterIntent.putExtra("com.mivorio.dev459376.app973202.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.mivorio.dev459376.app973202.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                return;
            }
            // Only updates the notification; statuses and counters are left alone.
            if ("com.mivorio.dev459376.app973202.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Ignore any downloads that are not for the current cache
                String fromUri = intent.getStringExtra("com.mivorio.dev459376.app973202.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (matchesCurrentFileName || cache.isDownloaded(fromUri))) {
                    long downloaded = intent.getLongExtra("com.mivorio.dev459376.app973202.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev459376.app973202.extra.TOTAL_BYTES", 0);

                    String path = intent.getStringExtra("com.mivorio.dev459376.app973202.extra.TO_PATH");
                    // The name shown is the text after the last '/' or, if there is none, after
                    // the last '\\'. "/x/audio/abc.mp3" gives "abc.mp3", "C:\\a\\b.ogg" gives
                    // "b.ogg", and "clip" stays "clip".
                    String filename = "";
                    if (path != null) {
                        int pos = path.lastIndexOf('/');
                        if (pos < 0)
                            pos = path.lastIndexOf('\\');

                        if (pos >= 0)
                            filename = path.substring(pos + 1);
                        else
                            filename = path;
                    }

                    Notification notification = getNotificationBuilder().setContentText(filename)
                            .setProgress((int) total, (int) downloaded, false)
                            .build();
                    // Uses the same id as startForeground, so this updates the foreground
                    // notification instead of posting a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            // Same pending and count bookkeeping as DOWNLOADED, but no broadcast to listeners
            // beyond the status change.
            if ("com.mivorio.dev459376.app973202.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Ignore any downloads that are not for the current cache
                String fromUri = intent.getStringExtra("com.mivorio.dev459376.app973202.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (matchesCurrentFileName || cache.isDownloaded(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                    boolean isDownloadPending = matchesCurrentFileName || isPending(fromUri);
                    if (isDownloadPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev459376.app973202.FileDownloader.broadcast.ERROR".equals(action)) {
                // Ignore any downloads that are not for the current cache
                String fromUri = intent.getStringExtra("com.mivorio.dev459376.app973202.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (matchesCurrentFileName || cache.isDownloaded(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.CacheState.ERROR);

                    // A specific message from the downloader is passed on together with the URI.
                    // Without one, the generic error is sent with an empty FILE.
                    String message = intent.getStringExtra("com.mivorio.dev459376.app973202.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev459376.app973202.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev459376.app973202.extra.ERROR_MESSAGE", message);
                        errorIntent.putExtra("com.mivorio.dev459376.app973202.extra.FROM_URI", fromUri);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else
                        broadcastError();

                    boolean isDownloadPending = matchesCurrentFileName || isPending(fromUri);
                    if (isDownloadPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Sent both for downloads seen by FileDownloaderReceiver and for entries confirmed by the
     * updater.
     */
    void broadcastDownloaded(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev459376.app973202.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev459376.app973202.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev459376.app973202.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * No play intent is passed, so the DOWNLOADED handler finds no AUTOPLAY_INTENT to fire; the
     * autoPlay flag still travels to the downloader and back.
     */
    public boolean downloadAndAutoplay(String url, boolean autoPlay) {
        boolean result = startDownload(url, false, autoPlay, null);
        return result;
    }

    /**
     * The checks run in this order. A pending URI returns true without a second request. A null or
     * empty URI returns false. An existing cached file (unless invalidate is set) becomes READY
     * and triggers ALREADY_IN_CACHE. An entry whose file is gone falls through to a new download.
     * Disabled downloads return false.
     */
    public boolean startDownload(String fromUri, boolean invalidate, boolean autoPlay, PendingIntent playIntent) {
        if (isPending(fromUri))
            // Already downloading
            return true;

        if (cache == null || fromUri == null || fromUri.length() <= 0)
            return false;

        if (!invalidate && cache.hasFile(fromUri)) {
            // Downloaded
            String path = cache.getFilePath(fromUri);
            File file = new File(path);
            if (file.exists()) {
                cache.setStatus(fromUri, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(fromUri, path);
                return true;
            }
        }

        if (!DownloadSettings.isEnabled())
            // No downloads
            return false;

        // Foreground mode and the counter increment come after the checks above, so only a
        // download that starts raises the count that its end lowers.
        Notification notification = getNotificationBuilder().setContentText("").build();
        startForegroundNotification(notification);

        // The status change stamps lastChangeTime, so even a download that later fails leaves the
        // map counted as changed.
        cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

        // Create audio cache directory if missing
        File directory = new File(cache.getDirectory());
        // The result is ignored; mkdirs returns false when the folder already exists.
        directory.mkdirs();

        // The path is recorded in the map before the request goes out, so hasFile and getFilePath
        // find it once the download ends, and TO_PATH is read back from the map.
        String path = cache.makeFilePath(fromUri);

        cache.setFilePath(fromUri, path);

        Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
        intent.putExtra("com.mivorio.dev459376.app973202.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev459376.app973202.extra.TO_PATH", cache.getFilePath(fromUri));
        intent.putExtra("com.mivorio.dev459376.app973202.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.dev459376.app973202.extra.AUTOPLAY", autoPlay);
        // Tags the request with the current cache name so the result broadcasts can be matched to
        // this map after a switch.
        intent.putExtra("com.mivorio.dev459376.app973202.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.mivorio.dev459376.app973202.extra.TIMESTAMP", System.currentTimeMillis());
        if (playIntent != null)
            intent.putExtra("com.mivorio.dev459376.app973202.extra.AUTOPLAY_INTENT", playIntent);
        intent.putExtra("com.mivorio.dev459376.app973202.extra.OVERWRITE", false);
        ArrayList<String> unacceptableTypes = new ArrayList<>();
        unacceptableTypes.add("text/html");
        intent.putStringArrayListExtra("com.mivorio.dev459376.app973202.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
        startService(intent);

        // Added only after the request has been sent; a repeat call for the same URI then returns
        // true at the top.
        addPending(fromUri);

        return true;
    }

    /**
     * Handles two kinds of loads. Normal loads from loadCache are tracked by loadingFile. Preloads
     * from preloadCache carry MERGE_AND_DELETE and are merged into the current map instead of
     * replacing it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev459376.app973202.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev459376.app973202.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // A preload is only broadcast as loaded when mergeAndDelete adopted a map. The
                    // change stamp makes the merged result count as changed, so the next save
                    // writes it under the current name.
                    if (intent.getBooleanExtra("com.mivorio.dev459376.app973202.extra.MERGE_AND_DELETE", false)) {
                        if (mergeAndDelete(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFileName)) {
                        selectCache(filename, true);

                        if (filename.equals(queuedFileName))
                            queuedFileName = "";

                        // Stamped so the freshly loaded and merged map counts as changed and gets
                        // saved.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        loadingFile = "";
                    }
                }
                return;
            }
            if ("com.mivorio.dev459376.app973202.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String path = intent.getStringExtra("com.mivorio.dev459376.app973202.extra.FILENAME");
                // For a preload the name is flagged so preloadCache never asks for it again. For a
                // normal load, listeners get an error only when the name is the one being loaded.
                if (intent.getBooleanExtra("com.mivorio.dev459376.app973202.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, path);
                } else {
                    if (path != null && path.equals(loadingFile)) {
                        // Notify listeners of error
                        broadcastError();
                        loadingFile = "";
                    }
                }
                return;
            }
            if ("com.mivorio.dev459376.app973202.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String path = intent.getStringExtra("com.mivorio.dev459376.app973202.extra.FILENAME");
                if (path != null && path.equals(loadingFile)) {
                    // Notify listeners of cancellation
                    broadcastCancelled(path);
                    loadingFile = "";
                }
                return;
            }
            if ("com.mivorio.dev459376.app973202.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String path = intent.getStringExtra("com.mivorio.dev459376.app973202.extra.FILENAME");
                // Errors from preloads are dropped without informing listeners.
                if (intent.getBooleanExtra("com.mivorio.dev459376.app973202.extra.MERGE_AND_DELETE", false)) {
                    // ignore
                } else {
                    if (path != null && path.equals(loadingFile)) {
                        // Notify listeners of error
                        broadcastError();
                        loadingFile = "";
                    }
                }
                return;
            }
        }
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev459376.app973202.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev459376.app973202.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Only results for savingFile are handled. Each of the three outcomes clears savingFile and
     * then loads queuedFileName if it is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev459376.app973202.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String path = intent.getStringExtra("com.mivorio.dev459376.app973202.extra.FILENAME");
                if (path != null && path.equals(savingFile)) {
                    // Only SAVED moves lastSaveTime forward. After CANCELLED or ERROR, isChanged
                    // stays true, so the next saveIfChanged tries again.
                    lastSaveTime = saveStartTime;

                    broadcastSaved(path);

                    savingFile = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // Load the queued file
                        loadCache(queuedFileName);

                        // Cleared here even when loadCache skipped the name because it was already
                        // loading.
                        queuedFileName = "";
                    }
                }
                return;
            }
            if ("com.mivorio.dev459376.app973202.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String path = intent.getStringExtra("com.mivorio.dev459376.app973202.extra.FILENAME");
                if (path != null && path.equals(savingFile)) {
                    broadcastCancelled(path);

                    savingFile = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // Load the queued file
                        loadCache(queuedFileName);

                        queuedFileName = "";
                    }
                }
                return;
            }
            if ("com.mivorio.dev459376.app973202.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String path = intent.getStringExtra("com.mivorio.dev459376.app973202.extra.FILENAME");
                if (path != null && path.equals(savingFile)) {
                    broadcastError();

                    savingFile = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // Load the queued file
                        loadCache(queuedFileName);

                        queuedFileName = "";
                    }
                }
                return;
            }
        }
    }

    void broadcastSaved(String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev459376.app973202.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev459376.app973202.extra.FILENAME", path);
        broadcastManager.sendBroadcast(intent);
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Returns NONE when there is no map.
     */
    @Override
    public CacheItem.CacheState getStatus(String fromUri) {
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if (cache != null)
            status = cache.getStatus(fromUri);
        return status;
    }

    /**
     * Returns "" when there is no map.
     */
    public String getCacheDirectory() {
        String directory = "";
        if (cache!= null)
            directory = cache.getDirectory();
        return directory;
    }

    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev459376.app973202.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev459376.app973202.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev459376.app973202.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev459376.app973202.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev459376.app973202.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev459376.app973202.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Does nothing when there is no map.
     */
    public void setPinned(String url, boolean pinned) {
        if (cache != null)
            cache.setPinned(url, pinned);
    }

    /**
     * Receives the updater's answers to the SET_DOWNLOADED hand-off made for downloads that belong
     * to another cache file. Only SAVED notifies listeners; CANCELLED and ERROR only settle the
     * pending set and the count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev459376.app973202.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev459376.app973202.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev459376.app973202.extra.PATH");
                    // AUTOPLAY and AUTOPLAY_INTENT arrive here because the hand-off copied every
                    // extra of the downloader's intent.
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev459376.app973202.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent playIntent = (PendingIntent) intent.getParcelableExtra("com.mivorio.dev459376.app973202.extra.AUTOPLAY_INTENT");
                        if (playIntent != null)
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore
                            }
                    }
                    // The count is lowered only for URIs this service is tracking; others are
                    // still reported as DOWNLOADED.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }
            if ("com.mivorio.dev459376.app973202.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev459376.app973202.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev459376.app973202.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev459376.app973202.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true as soon as the map holds a file entry for the URI, before the background
     * deletion has finished; the outcome arrives later in the callback. If the file is already
     * gone, the entry is unpinned and set back to READY with no broadcast. Returns false when
     * there is no map, the URI is empty, downloads are disabled, or there is no file entry.
     */
    public boolean deleteCachedFile(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0 && DownloadSettings.isEnabled())
        { if (cache.hasFile(fromUri))
            {
                String path = cache.getFilePath(fromUri);
                if (path != null && path.length() > 0) {
                    final String filePath = path;
                    File file = new File(filePath);
                    if (file.exists()) {
                        FileDeleteTask.DeleteCallback deleteCallback = new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean deleted) {
                                if (deleted) {
                                    cache.setPinned(fromUri, false);
                                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                                    broadcastDeleted(fromUri, filePath);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        };

                        FileDeleteTask task = new FileDeleteTask(deleteCallback);
                        task.execute(filePath);

                    } else {
                        cache.setPinned(fromUri, false);
                        cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }
    /**
     * The same value goes under both FILE and FROM_URI, so listeners that key on either extra can
     * match it.
     */
    void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev459376.app973202.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev459376.app973202.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev459376.app973202.extra.FILE", fileName);
        intent.putExtra("com.mivorio.dev459376.app973202.extra.FROM_URI", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns CacheItem.empty() when there is no map.
     */
    public CacheItem getCacheItem(String fromUri) {
        CacheItem item = CacheItem.empty();
        if (cache != null)
            item = cache.getItem(fromUri);
        return item;
    }

    public boolean isDownloaded(String fromUri) {
        boolean downloaded = false;
        if (cache != null)
            downloaded = cache.isDownloaded(fromUri);
        return downloaded;
    }

    /**
     * True when the current map holds an entry for the URI, whatever its state.
     */
    public boolean contains(String fromUri) {
        return cache != null && cache.contains(fromUri);
    }

    public boolean hasCachedFile(String fromUri) {
        boolean downloaded = false;
        if (cache != null)
            downloaded = cache.hasFile(fromUri);
        return downloaded;
    }

    /**
     * Returns "" when there is no map.
     */
    public String getFilePath(String fromUri) {
        String path = "";
        if (cache != null)
            path = cache.getFilePath(fromUri);
        return path;
    }

    /**
     * The path of a file of the cache's folder, given its name.
     */
    public String getCachePath(String fileName) {
        // With no map the parent is "", and java.io.File then resolves the name against the system
        // default directory rather than a cache folder.
        return new File(getCacheDirectory(), fileName).getAbsolutePath();
    }

    /**
     * Looks up the URI key for a stored file path; returns "" when there is no map.
     */
    public String getCacheKey(String path) {
        String key = "";
        if (cache != null)
            key = cache.getKey(path);
        return key;
    }

    /**
     * Every bind gets a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind instead of onBind when clients bind
        // again.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = getNotificationManager();

        // The channel must exist before startForeground posts a notification on "audio_cache" on
        // Android O and later. It is created with low importance, hidden on the lock screen, and
        // with no badge, lights or vibration.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Create notification channel for the download progress
            CharSequence channelName = getString(R.string.audio_manager_notification_channel);

            NotificationChannel newChannel = new NotificationChannel("audio_cache", channelName,
                    NotificationManager.IMPORTANCE_LOW);

            newChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            newChannel.setShowBadge(false);
            newChannel.enableLights(false);
            newChannel.enableVibration(false);

            notificationManager.createNotificationChannel(newChannel);
        }

        // Normally the field initializer has already created a map; this only replaces a null or
        // EMPTY one.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(),
                    deleteListener);
        }

        // Without this the map would not report status changes, so isChanged would never become
        // true.
        cache.statusListener = cacheListener;

        // Each receiver is registered only when its field is null, so a second pass cannot
        // register it twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev459376.app973202.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev459376.app973202.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev459376.app973202.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev459376.app973202.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev459376.app973202.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev459376.app973202.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev459376.app973202.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev459376.app973202.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);

                // Starts with no save in progress, so the first startSaver is not blocked.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev459376.app973202.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev459376.app973202.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev459376.app973202.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev459376.app973202.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);

                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev459376.app973202.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.dev459376.app973202.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev459376.app973202.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the map is dropped, so no late broadcast reaches a
        // handler that reads cache.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run while cache is still set, because startSaver needs the map. The saver's reply
        // will not be received, since its receiver is already unregistered.
        saveIfChanged();

        // The map may stay in the static registry after this; detaching the listeners stops it
        // from calling back into this destroyed instance.
        if (cache != null) {
            // Remove the listener
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM do nothing beyond starting the service. SAVE_CACHE and LOAD_CACHE
        // fall back to currentFileName when no FILENAME is given. Without ONLY_IF_CHANGED a save
        // is requested whether or not anything changed. DOWNLOAD reads OVERWRITE as the invalidate
        // flag.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev459376.app973202.AudioCache.action.START"))
        {
            // Do nothing
        }
        else if (action.equals("com.mivorio.dev459376.app973202.AudioCache.action.SAVE_CACHE"))
        {
            String fileName = intent.getStringExtra("com.mivorio.dev459376.app973202.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;

            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev459376.app973202.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isChanged())
                saveFile(fileName);
        }
        else if (action.equals("com.mivorio.dev459376.app973202.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = intent.getStringExtra("com.mivorio.dev459376.app973202.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;

            loadCache(fileName);
        }
        else if (action.equals("com.mivorio.dev459376.app973202.AudioCache.action.SET_ITEM"))
        {
            // Do nothing
        }
        else if (action.equals("com.mivorio.dev459376.app973202.AudioCache.action.DOWNLOAD"))
        {
            String url = intent.getStringExtra("com.mivorio.dev459376.app973202.extra.FROM_URI");
            boolean invalidate = intent.getBooleanExtra("com.mivorio.dev459376.app973202.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev459376.app973202.extra.AUTOPLAY", false);
            PendingIntent playIntent = (PendingIntent) intent.getParcelableExtra("com.mivorio.dev459376.app973202.extra.AUTOPLAY_INTENT");

            startDownload(url, invalidate, autoPlay, playIntent);
        }
        else if (action.equals("com.mivorio.dev459376.app973202.AudioCache.action.DELETE"))
        {
            String fromUri = intent.getStringExtra("com.mivorio.dev459376.app973202.extra.FROM_URI");

            deleteCachedFile(fromUri);
        }
        // START_NOT_STICKY: the system does not recreate the service after its process is killed
        // unless a new start request arrives.
        return START_NOT_STICKY;
    }

    /**
     * The name must not be null. The same name does nothing. With no current name, the map is
     * selected with load true, so entries collected before any file was chosen are merged in.
     * Otherwise the current map is registered and saved under its old name and the new one is
     * selected without a merge. Example: current "a", switch to "b" starts a save of "a", then
     * adopts b's registered map or creates an empty one and loads "b".
     */
    public void switchCache(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFileName))
                    // Already the current cache
                    return;

                if (currentFileName == null || currentFileName.length() <= 0) {
                    selectCache(filename, true);
                    return;
                }

                // There's an existing cache, so save it
                putCache(currentFileName, cache);

                // startSaver drops this request when "a" is already being saved, but the registry
                // has just been updated either way.
                saveFile(currentFileName);
            }
            selectCache(filename, false);
        }
    }

    /**
     * Skips names flagged as not found and the current name. The loader gets MERGE_AND_DELETE, so
     * its result goes to the merge branch of AudioCacheLoaderReceiver rather than replacing the
     * current map.
     */
    public void preloadCache(String filename) {
        if (filename.length() > 0) {
            boolean fileNotFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    fileNotFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }

            if (!fileNotFound && !filename.equals(currentFileName)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev459376.app973202.extra.FILENAME", filename);

                intent.putExtra("com.mivorio.dev459376.app973202.extra.MERGE_AND_DELETE", true);

                startService(intent);
            }
        }
    }

    /**
     * Null, empty, and the name already being loaded are ignored. loadingFile is set before the
     * loader starts so that its result can be matched.
     */
    void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev459376.app973202.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            if (filename.equals(queuedFileName))
                queuedFileName = "";
        }
    }

    private void saveFile(String filename) {
        startSaver(filename, cache);
    }

    /**
     * FILE is empty, so listeners cannot tie this error to a particular file.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev459376.app973202.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev459376.app973202.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns false for a null URI and whenever nothing is pending.
     */
    boolean isPending(String fromUri) {
        boolean pending = pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
        return pending;
    }

    /**
     * Being a set, a URI that is already pending is not added twice.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Sent only for QUEUED or DOWNLOADING entries. The state changes later, when the downloader
     * answers with CANCELLED.
     */
    public void cancelDownload(String fromUri) {
        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                CacheItem.CacheState status = cache.getStatus(fromUri);
                if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                    Intent cancelIntent = new Intent("com.mivorio.dev459376.app973202.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    cancelIntent.putExtra("com.mivorio.dev459376.app973202.extra.FROM_URI", fromUri);
                    cancelIntent.putExtra("com.mivorio.dev459376.app973202.extra.TIMESTAMP", System.currentTimeMillis());
                    cancelIntent.putExtra("com.mivorio.dev459376.app973202.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(cancelIntent);
                }
            }
        }
    }

    /**
     * Callers pass cache file names from loader and saver results, which go out under FILENAME.
     */
    void broadcastCancelled(String fromUri) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev459376.app973202.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev459376.app973202.extra.FILENAME", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Works on a map the loader registered under a different name. That map takes in the current
     * map's entries and becomes the current map under currentFileName. Its file in the app's
     * private files folder is deleted in the background, the name is flagged as not found, and it
     * is removed from the registry. Example: current "main", preload "old" yields main -> merged
     * map, "old" gone. Returns false for the current name or when nothing is registered under the
     * name.
     */
    private boolean mergeAndDelete(String filename) {
        AudioCacheService service = this;
        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
            AudioCacheMap addCache= getCache(filename);
            if (addCache != null) {
                if (addCache != null) {
                    addCache.deleteListener = service.deleteListener;
                    addCache.statusListener = service.cacheListener;
                    if (addCache != service.cache && service.cache != null) {
                        addCache.mergeFrom(service.cache);
                    }
                    service.cache = addCache;

                    putCache(currentFileName, service.cache);
                }

                File file = service.getFileStreamPath(filename);
                final String absolutePath = file.getAbsolutePath();
                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean deleted) {
                        }
                    });
                    task.execute(absolutePath);
                }

                // Flagged even when the file was already missing, so this name is never preloaded
                // again.
                markNotFound(service, filename);

                if (filename != null && filename.length() > 0 && audioCaches != null)
                    audioCaches.remove(filename);
                return true;
            }
        }
        return false;
    }
}
