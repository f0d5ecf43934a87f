/*
 * Keeps one MediaPlayer per track and drives it from start commands and from the static play and
 * expanded hooks. The hooks run on the main thread and reach the running instance through a static
 * field. onCreate binds AudioCacheService, which supplies saved positions, cached files and
 * per-item cache states. A play request for a playlist the service lacks is parked in the pending
 * fields until the manager's load calls back. Each state change is mirrored onto the playlist and
 * the cache item, then broadcast with the state, player type and current item.
 */
package com.mivorio.dev459376.app973202;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the episodes of a playlist on a MediaPlayer: from the audio cache's file when the cache is
 * in use (setUseCache, or the cache player type) and holds the episode, else from the episode's
 * own uri. It reports each change by local
 * broadcast.
 */
public class AudioService extends Service {

    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    /** The player type of the screens that play through the audio cache. */
    static final int PLAYER_TYPE_CACHE = 2;

    private static final String PACKAGE_PREFIX = "com.mivorio.dev459376.app973202.";
    public static final String ACTION_PLAY = PACKAGE_PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PACKAGE_PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PACKAGE_PREFIX + "audio.action.STOP";
    public static final String ACTION_PREVIOUS = PACKAGE_PREFIX + "audio.action.PREVIOUS";
    public static final String ACTION_NEXT = PACKAGE_PREFIX + "audio.action.NEXT";

    /** The running service, which the playlist manager's statics talk to. */
    private static AudioService instance;

    /**
     * Kept from the last PLAY request that carried the extra; PLAYER_TYPE_CACHE turns cache use
     * on.
     */
    public int playerType;
    public volatile PlayerState playerState = PlayerState.Stopped;
    /**
     * Index last played, -1 before any track; compared with requested indexes to choose between
     * resume and restart, and to decide whether TRACK_CHANGED is sent.
     */
    public int currentTrackIndex = -1;

    /** The item the service last started playing. */
    private AudioItem currentItem;
    private Playlist playlist;
    /**
     * Set by expanded(); the next play() reads and clears it to force a restart instead of a
     * resume.
     */
    private boolean playlistChanged;
    private boolean useCache;
    /**
     * Whether the current player's source is the cache file; isStreaming and isPlayingFromCache
     * read it.
     */
    private boolean playingFromCache;
    private MediaPlayer player;
    /**
     * These hold a play request until the named playlist arrives through the static
     * play(Playlist); a null pendingPlaylistId means nothing is waiting.
     */
    private int pendingTrackIndex = -1;
    private int pendingSeekTo;
    private String pendingPlaylistId;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheService cacheService;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * cacheService stays null until the bind completes and after a disconnect; usesCache checks
     * it, so cache use is off during those times.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The casts assume AudioCacheService hands out a ServiceBinder that wraps itself.
            cacheService = (AudioCacheService) ((ServiceBinder<?>) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Publishing the instance lets the static hooks find this service.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // BIND_AUTO_CREATE creates the cache service if needed and keeps it alive while bound.
        bindService(new Intent("com.mivorio.dev459376.app973202.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // The player is released before unbinding, and instance is cleared only if no newer
        // service has replaced it.
        release();
        unbindService(cacheConnection);
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            // The position is saved before stopping, while the player is still ready, so a later
            // play without SEEK_TO resumes there when the cache is in use.
            savePosition();
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // playTrack reports the no-track error when the returned index has no item.
            if (playlist != null) playTrack(playlist.previous(), 0);
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // A negative result means there is no next track, and nothing happens.
                int next = playlist.next(Playlist.AdvanceType.MANUAL);
                if (next >= 0) playTrack(next, 0);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX (the current track when absent) from SEEK_TO, or without it from the
     * position the cache saved. A paused track is resumed unless the playlist changed. A request
     * for a list the service does not hold waits for it: the PLAYLIST_LOAD_INTENT is sent and the
     * manager's load hands the list over through play().
     */
    private void play(Intent intent) {
        // Absent extras keep the previous player type and default to the playlist's current index.
        playerType = intent.getIntExtra(PACKAGE_PREFIX + "extra.PLAYER_TYPE", playerType);
        int index = intent.getIntExtra(PACKAGE_PREFIX + "extra.TRACK_INDEX",
                playlist != null ? playlist.getCurrentIndex() : -1);
        // -1 means no explicit seek; playTrack then takes the cache's saved progress, or 0.
        int seekTo = intent.getIntExtra(PACKAGE_PREFIX + "extra.SEEK_TO", -1);
        String playlistId = intent.getStringExtra(PACKAGE_PREFIX + "extra.PLAYLIST_ID");
        // Only a request naming a different list, or arriving while none is loaded, is parked; a
        // request without PLAYLIST_ID plays on the list already held.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingTrackIndex = index;
            pendingSeekTo = seekTo;
            pendingPlaylistId = playlistId;
            PendingIntent loadIntent = intent.getParcelableExtra(PACKAGE_PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    broadcastError(e.getMessage());
                }
            }
            // Without a load intent the request just waits; a later play(Playlist) with the same
            // id starts it.
            return;
        }
        // Every request that is not parked consumes the flag, so one expansion forces exactly one
        // restart.
        boolean changed = playlistChanged;
        playlistChanged = false;
        // Resumes only when paused on the same index with no SEEK_TO extra; a SEEK_TO of -1 sent
        // explicitly still restarts, starting from the cache's progress or 0.
        if (!changed && playerState == PlayerState.Paused && index == currentTrackIndex
                && !intent.hasExtra(PACKAGE_PREFIX + "extra.SEEK_TO")) {
            player.start();
            setState(PlayerState.Playing);
        } else {
            playTrack(index, seekTo);
        }
    }

    private void playTrack(int index, int seekTo) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            broadcastError(getString(R.string.error_no_track_to_play));
            return;
        }
        // Start position: the explicit seek, else the cache's saved progress for this uri when the
        // cache is used, else 0. For example, seekTo -1 with a cached progress of 42000 starts at
        // 42000 ms.
        final int start = seekTo >= 0 ? seekTo : usesCache() ? cacheService.getProgress(item.uri) : 0;
        // The previous player is released before the new one is created, so only one exists at a
        // time.
        release();
        // Leaving a different uri marks the old cache entry STOPPED; replaying the same uri keeps
        // its entry's status.
        if (usesCache() && currentItem != null && !currentItem.uri.equals(item.uri)) {
            cacheService.setStatus(currentItem.uri, CacheItem.CacheState.STOPPED);
        }
        currentItem = item;
        // Compared before currentTrackIndex is updated; TRACK_CHANGED is sent only when the index
        // differs, NOW_PLAYING_TEXT_CHANGED every time.
        boolean trackChanged = index != currentTrackIndex;
        playlist.setCurrentIndex(index);
        currentTrackIndex = index;
        if (trackChanged) {
            Intent changed = broadcast(PACKAGE_PREFIX + "broadcast.TRACK_CHANGED");
            changed.putExtra(PACKAGE_PREFIX + "extra.TRACK_INDEX", index);
            broadcastManager.sendBroadcast(changed);
        }
        broadcastManager.sendBroadcast(broadcast(PACKAGE_PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED"));

        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // A start of 0 skips the seek.
                if (start > 0) mp.seekTo(start);
                mp.start();
                setState(PlayerState.Playing);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onTrackEnded();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so the completion listener is not
                // also called.
                stop();
                broadcastError(getString(R.string.error_playing_track, what, extra));
                return true;
            }
        });
        try {
            // The cached file wins only when the cache is used, the entry is marked downloaded and
            // the file still exists; otherwise an asset or the uri itself is the source.
            String cachedPath = usesCache() && cacheService.hasCachedFile(item.uri)
                    ? cacheService.getFilePath(item.uri) : "";
            playingFromCache = cachedPath.length() > 0 && new File(cachedPath).exists();
            if (playingFromCache) {
                player.setDataSource(cachedPath);
            } else if (item.isAsset()) {
                // Assets resolve under the playlist's folder when it has one; for example, folder
                // 'show' and uri 'ep1.mp3' give 'show/ep1.mp3'.
                String path = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri;
                // The descriptor can be closed once setDataSource returns; the offset and length
                // select the asset's bytes inside the package file.
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Preparing is broadcast before prepareAsync, and the prepared callback then moves to
            // Playing.
            setState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            stop();
            broadcastError(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /**
     * A track that ends moves on as the playlist's repeat mode says, or stops at the list's end.
     */
    private void onTrackEnded() {
        int next = playlist != null ? playlist.next(Playlist.AdvanceType.AUTOMATIC) : -1;
        if (next >= 0) {
            playTrack(next, 0);
        } else {
            stop();
        }
    }

    private void pause() {
        if (playerState == PlayerState.Playing) {
            player.pause();
            savePosition();
            setState(PlayerState.Paused);
        }
    }

    /**
     * True while it plays with the cache: the cache is in use (setUseCache, or the cache player
     * type) and bound.
     */
    private boolean usesCache() {
        return (useCache || playerType == PLAYER_TYPE_CACHE) && cacheService != null;
    }

    /**
     * Playing with the cache, the cache keeps the current item's position, where a later play
     * without SEEK_TO resumes.
     */
    private void savePosition() {
        // Skipped unless the state is Playing or Paused, the only states in which the position is
        // read.
        if (usesCache() && isPlayerReady()) cacheService.setProgress(currentItem.uri, player.getCurrentPosition());
    }

    private void stop() {
        release();
        setState(PlayerState.Stopped);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Playing with the cache, the current item's cache state follows the player's, before the
     * change is broadcast; an item the player leaves for another is STOPPED in playTrack.
     */
    private void setState(PlayerState state) {
        playerState = state;
        if (playlist != null) playlist.playerState = state;
        // Preparing is not mirrored, so the cache keeps its earlier status until playback starts.
        // Playing becomes STREAMING when the source is a remote uri, and PLAYING otherwise.
        if (usesCache() && currentItem != null && state != PlayerState.Preparing) {
            cacheService.setStatus(currentItem.uri, state == PlayerState.Paused ? CacheItem.CacheState.PAUSED
                    : state == PlayerState.Stopped ? CacheItem.CacheState.STOPPED
                    : isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
        }
        Intent changed = broadcast(PACKAGE_PREFIX + "broadcast.STATE_CHANGED");
        changed.putExtra(PACKAGE_PREFIX + "extra.STATE", state.name());
        changed.putExtra(PACKAGE_PREFIX + "extra.PLAYER_TYPE", playerType);
        // getCurrentItem never returns null, so this extra always carries an item.
        changed.putExtra(PACKAGE_PREFIX + "extra.CURRENT_ITEM", getCurrentItem());
        broadcastManager.sendBroadcast(changed);
    }

    private Intent broadcast(String action) {
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }

    private void broadcastError(String message) {
        Intent error = broadcast(PACKAGE_PREFIX + "broadcast.ERROR");
        error.putExtra(PACKAGE_PREFIX + "extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(error);
    }

    /**
     * The manager loaded a list: a play request waiting for it starts now.
     */
    static void play(final Playlist list) {
        // Posting to the main looper runs the hand-over on the thread that also runs start
        // commands and player callbacks, so the pending fields are not touched concurrently.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // A list whose id is not the pending one is ignored, as is one that arrives while
                // no service is running.
                if (service != null && service.pendingPlaylistId != null && service.pendingPlaylistId.equals(list.id)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(list);
                    service.playTrack(service.pendingTrackIndex, service.pendingSeekTo);
                }
            }
        });
    }

    /**
     * The manager expanded a list anew: if it is the one playing, it is marked changed, so the next
     * play request starts afresh on the list it is handed.
     */
    static void expanded(final Playlist original) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only the flag changes here; nothing is stopped or replaced.
                if (service != null && original.isSameAs(service.playlist)) service.setPlaylistChanged(true);
            }
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The list's playerState is synced at hand-over and again on every setState.
        if (playlist != null) playlist.playerState = playerState;
    }

    public void setPlaylistChanged(boolean changed) {
        playlistChanged = changed;
    }

    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public int getPlayerType() {
        return playerType;
    }

    public boolean hasCurrentTrack() {
        return playlist != null && playlist.isValidIndex(currentTrackIndex);
    }

    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public String getNowPlayingText() {
        return getCurrentItem().title;
    }

    public boolean isPlayerReady() {
        return playerState == PlayerState.Playing || playerState == PlayerState.Paused;
    }

    /** In milliseconds; -1 while no track is ready. */
    public int getDuration() {
        // Guarded by the state, so a player that is preparing or released is not queried.
        return isPlayerReady() ? player.getDuration() : -1;
    }

    /** In milliseconds; -1 while no track is ready. */
    public int getCurrentPosition() {
        return isPlayerReady() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (isPlayerReady()) {
            // POSITION_CHANGED carries the item's uri and the requested position, not the position
            // the player lands on.
            player.seekTo(position);
            Intent changed = broadcast(PACKAGE_PREFIX + "broadcast.POSITION_CHANGED");
            changed.putExtra(PACKAGE_PREFIX + "extra.FILE", getCurrentItem().uri);
            changed.putExtra(PACKAGE_PREFIX + "extra.SEEK_POSITION", position);
            broadcastManager.sendBroadcast(changed);
        }
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    /**
     * Both this and isStreaming need a live player, so they are false after stop.
     */
    public boolean isPlayingFromCache() {
        return player != null && playingFromCache;
    }

    public boolean isStreaming() {
        return player != null && !playingFromCache && getCurrentItem().isRemote();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
