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

import java.io.IOException;

/**
 * Helper to save the audio cache to the cache file in the background.
 * The requested cache is identified by the filename passed as an intent extra.
 */
public class AudioCacheSaver extends IntentService {

    private LocalBroadcastManager broadcaster;
    /**
     * Token of the running save. onStartCommand cancels it from the main thread while
     * onHandleIntent runs the save on the worker thread, so it is volatile.
     */
    private volatile CancelToken cancelToken;

    private boolean foregroundStarted;

    /**
     * AudioCacheUpdater uses the same channel id and notification id, so both services share one
     * channel and one foreground notification slot.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);

        // Create the channel if we are running on Android Oreo or newer
        // If the channel is not created Android will simply not display the notification
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists does not add a second channel, so this can
        // run every time the service is created.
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
        // CANCEL was acted on in onStartCommand and is no save job.
        if ("com.mivorio.dev459376.app973202.AudioCacheSaver.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Each step runs only while success holds. Any failure, including an IOException from
        // save, ends in a single ERROR broadcast.
        boolean success = true;

        String filename = intent.getStringExtra("com.mivorio.dev459376.app973202.extra.FILENAME");
        AudioCacheMap cache = null;

        if (success) {
            cache = AudioCacheService.getCache(filename);
            // A missing cache or an empty filename fails the job.
            success = cache != null && (filename != null) && (filename.length() > 0);
        }

        if (success) {
            // Each job gets a fresh token, so cancelling an earlier job never stops this one. The
            // field exposes the token to CANCEL in onStartCommand. The job keeps its own reference,
            // because onDestroy clears the field from the main thread.
            CancelToken token = new CancelFlag();
            cancelToken = token;
            try {
                cache.save(this, filename, token);

                // The token, not an exception, decides between a CANCELLED and a SAVED reply.
                if (token.isCancelled()) {
                    Intent message = new Intent();
                    message.setAction("com.mivorio.dev459376.app973202.AudioCacheSaver.broadcast.CANCELLED");
                    message.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        // The request's extras are copied into every reply so receivers can tell
                        // which filename it concerns.
                        message.putExtras(intent.getExtras());
                    }
                    broadcaster.sendBroadcast(message);
                } else {
                    Intent message = new Intent();
                    message.setAction("com.mivorio.dev459376.app973202.AudioCacheSaver.broadcast.SAVED");
                    message.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        message.putExtras(intent.getExtras());
                    }
                    broadcaster.sendBroadcast(message);
                }
            } catch (IOException e) {
                e.printStackTrace();
                success = false;
            }
        }

        if (!success) {
            Intent message = new Intent();
            message.setAction("com.mivorio.dev459376.app973202.AudioCacheSaver.broadcast.ERROR");
            message.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                message.putExtras(intent.getExtras());
            }
            broadcaster.sendBroadcast(message);
        }

        // The flag is cleared here so onDestroy does not stop the foreground a second time.
        if (foregroundStarted) {
            stopForeground(true);
            foregroundStarted = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Every incoming intent, CANCEL included, puts the service in the foreground before
            // anything else is done.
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
            // CANCEL is acted on here, on the main thread, because the worker thread may be busy
            // with the save it has to interrupt.
            if ((action != null) && action.equals("com.mivorio.dev459376.app973202.AudioCacheSaver.action.CANCEL")) {
                if (cancelToken != null) {
                    cancelToken.cancel();
                }
                stopForeground(true);
                foregroundStarted = false;
                stopSelf();
            }
        }

        // The superclass queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
