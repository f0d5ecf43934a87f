package com.mivorio.dev459376.app973202;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Helper service to restore the cache for audio items from the cache file.
 * The cache file is identified by the filename passed as an intent extra.
 * Changes to the cache are saved after the cache is restored.
 */
public class AudioCacheUpdater extends IntentService {

    private LocalBroadcastManager broadcaster;
    /**
     * Token of the load or save in progress. It is shared with onStartCommand for CANCEL and
     * cleared once a step finishes. Volatile because the two run on different threads.
     */
    private volatile CancelToken cancelToken;

    private boolean foregroundStarted;

    /**
     * These are the same channel id and notification id as in AudioCacheSaver.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    private void broadcastCancelled(Intent intent) {
        Intent message = new Intent();
        message.setAction("com.mivorio.dev459376.app973202.AudioCacheUpdater.broadcast.CANCELLED");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            // The request's extras are copied so the reply can be matched to its filename, key and
            // path.
            message.putExtras(intent.getExtras());
        }
        broadcaster.sendBroadcast(message);
    }

    private void broadcastError(Intent intent) {
        Intent message = new Intent();
        message.setAction("com.mivorio.dev459376.app973202.AudioCacheUpdater.broadcast.ERROR");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            message.putExtras(intent.getExtras());
        }
        broadcaster.sendBroadcast(message);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);

        // Create the channel if we are running on Android Oreo or newer
        // If the channel is not created Android will simply not display the notification
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onDestroy() {
        if (cancelToken != null) {
            // cancel the save operation if it's currently running
            cancelToken.cancel();
            cancelToken = null;
        }

        if (foregroundStarted) {
            // stop foreground service
            stopForeground(true);
            foregroundStarted = false;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean success;
        if (intent != null) {
            final String action = intent.getAction();
            // Only SET_DOWNLOADED does work. It loads the cache, updates one item and saves, with
            // exactly one reply: SAVED, CANCELLED or ERROR.
            if ("com.mivorio.dev459376.app973202.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {

                // set once a cancelled or error broadcast has already been sent
                boolean reported = false;

                // Get the filename of the cache to restore
                success = true;
                // Filename, key and path must each be non-empty. The first missing one skips the
                // later checks and ends in ERROR.
                String filename = intent.getStringExtra("com.mivorio.dev459376.app973202.extra.AUDIO_CACHE_FILENAME");
                if (success) {
                    success = (filename != null && filename.length() > 0);
                }

                // Get the key of the cache item
                String key = null;
                if (success) {
                    key = intent.getStringExtra("com.mivorio.dev459376.app973202.extra.KEY");
                    success = (key != null && key.length() > 0);
                }

                // Get the path to the downloaded audio file
                String path = null;
                if (success) {
                    path = intent.getStringExtra("com.mivorio.dev459376.app973202.extra.PATH");
                    success = (path != null && path.length() > 0);
                }

                // Restore the cache
                AudioCacheMap cache = null;
                if (success) {
                    // The map is read fresh from the file, not taken from AudioCacheService.
                    cache = new AudioCacheMap();
                    CancelToken loadToken = new CancelFlag();
                    cancelToken = loadToken;
                    try {
                        cache.load(this, filename, loadToken);
                        // The load's own reference is read, because onDestroy may clear the field
                        // from the main thread.
                        if (loadToken.isCancelled()) {
                            broadcastCancelled(intent);
                            cancelToken = null;
                            success = false;
                            reported = true;
                        } else {
                            cancelToken = null;
                        }
                    } catch (FileNotFoundException e) {
                        // if the file isn't found, continue with an empty cache
                        // safe to ignore
                    } catch (IOException e) {
                        e.printStackTrace();
                        success = false;
                        broadcastError(intent);
                        reported = true;
                        cancelToken = null;
                    }
                }

                // Update the cache item using the downloaded audio file's path
                // Persist the changes to the cache file
                if (success) {
                    // Path, downloaded flag and state are set together for the same key.
                    cache.setFilePath(key, path);
                    cache.setPinned(key, true);
                    cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                    if (filename != null && filename.length() > 0) {
                        // The save gets a new token because the load token was cleared.
                        CancelToken saveToken = new CancelFlag();
                        cancelToken = saveToken;
                        try {
                            cache.save(this, filename, saveToken);
                            // Cancellation is read from the token, not from an exception.
                            if (saveToken.isCancelled()) {
                                broadcastCancelled(intent);
                                success = false;
                                reported = true;
                            } else {
                                cancelToken = null;
                                // Broadcast saved success message
                                Intent message = new Intent();
                                message.setAction("com.mivorio.dev459376.app973202.AudioCacheUpdater.broadcast.SAVED");
                                message.addCategory(Intent.CATEGORY_DEFAULT);
                                if (intent != null) {
                                    message.putExtras(intent.getExtras());
                                }
                                broadcaster.sendBroadcast(message);
                                success = true;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            // No reply is sent here; the check below sends ERROR.
                            success = false;
                        }
                    } else {
                        success = false;
                    }
                }

                // This sends ERROR for any failure that has not yet produced a reply, such as a
                // missing extra or a failed save.
                if (!success && !reported) {
                    broadcastError(intent);
                }
            } else if ("com.mivorio.dev459376.app973202.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // nothing to do here
            }
        }

        if (foregroundStarted) {
            stopForeground(true);
            foregroundStarted = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Every incoming intent, CANCEL included, enters the foreground before anything else.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Android Oreo & up required background services to be foreground
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setContentText("")
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build();
                foregroundStarted = true;
                startForeground(notificationId, notification);
            }

            String action = intent.getAction();
            // CANCEL is handled on the main thread because the worker thread may be busy in the
            // load or save being cancelled.
            if ((action != null) && action.equals("com.mivorio.dev459376.app973202.AudioCacheUpdater.action.CANCEL")) {
                if (cancelToken != null) {
                    cancelToken.cancel();
                }
                stopForeground(true);
                foregroundStarted = false;
                stopSelf();
            }
        }

        // The intent, CANCEL too, is queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
