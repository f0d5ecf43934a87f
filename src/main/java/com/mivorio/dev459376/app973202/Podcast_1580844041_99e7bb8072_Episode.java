/*
 * Shows one episode of a podcast playlist and lets the user play, pause, seek, stream, download
 * and delete it. On start the activity takes the shared playlist from the playlist manager and
 * renders the track whose index comes from saved state or the launching intent. It then binds a
 * playback service and a cache service and registers three local broadcast receivers; onStop
 * releases all of them again. The playback service supplies player state and positions, while the
 * cache service supplies a per-URI cache state and a saved seek position. Status text, seek bar
 * and menu items are therefore recomputed from both whenever a connection, a broadcast or a user
 * action changes something, and view references are looked up lazily and cached in fields.
 */
package com.mivorio.dev459376.app973202;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev459376.app973202.CacheItem.CacheState;

import java.util.Date;

public class Podcast_1580844041_99e7bb8072_Episode
        extends MivorioActivity {
    /**
     * Bundle key under which onSaveInstanceState stores trackIndex and onCreate reads it back.
     */
    private static final String TRACK_ID = "Track";
    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable
     * delegates to it.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
    /**
     * Static switch read by onPrepareOptionsMenu and onCreateContextMenu. When false, the
     * download, cancel and delete options items are hidden and the download entries are left out
     * of the context menu. This class never assigns it.
     */
    private static boolean allowDownload = true;
    /**
     * Set in onCreate to the position of the podcast list class in the activity_000_classes array,
     * and stays -1 when no entry matches.
     */
    int activityIndex = -1;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Colour applied to the icons and labels. applyThemeColor replaces it, except when it is
     * called with -1 and the toolbar theme attribute resolves to 0; in that case this starting
     * value is kept.
     */
    private int themeColor = -536870913;
    /**
     * Background colour from the last onToolbarSwatchReady call whose colour was not -1.
     */
    private int swatchColor;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Playlist shown on this screen. It may be replaced by the service's own instance when both
     * describe the same list, so that the current index and player state are shared between them.
     */
    private Playlist playlist;
    /**
     * Index into playlist of the episode on screen, or -1 before any track is shown. showTrack
     * sets it only for an index whose item exists, and it survives recreation through the saved
     * instance state.
     */
    private int trackIndex = -1;
    /**
     * This class never reassigns it, so onCreateOptionsMenu pins the share item to the toolbar
     * rather than removing it.
     */
    private boolean showShareAction = true;
    /**
     * These four menu items are captured in onCreateOptionsMenu and stay null until the menu
     * exists, which is why every use checks them first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * True only between an onServiceConnected that received a live service reference and the next
     * onServiceDisconnected or onStop.
     */
    private boolean serviceBound;
    /**
     * Set as soon as bindService is called, so that onStart does not bind a second time while the
     * connection is still pending; it is cleared together with serviceBound in onStop.
     */
    private boolean serviceBindRequested;
    private AudioService audioService;
    /**
     * Connection to the playback service. When it arrives, it reconciles this screen's playlist
     * with the one the service already holds, then refreshes the seek bar and the menu.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // When the reference yields null, the connection is ignored and serviceBound stays
            // false.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;
            setupSeekBar();
            if (playlist != null) {
                Playlist currentList = audioService.getPlaylist();
                // A service with no playlist, or an empty one, simply takes this screen's list and
                // is switched to the cache player type.
                if (currentList == null || currentList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioService.PLAYER_TYPE_CACHE;
                } else {
                    // When both describe the same list, this screen adopts the service's instance,
                    // so later reads of the current index and player state see the service's live
                    // values.
                    if (playlist.isSameAs(currentList)) {
                        playlist = currentList;
                    } else {
                        AudioService.PlayerState state = currentList.playerState;
                        // A different list replaces the service's list only when nothing is
                        // preparing, playing or paused, so playback of another list is not cut off
                        // by opening this screen.
                        if (state != AudioService.PlayerState.Preparing && state != AudioService.PlayerState.Playing && state != AudioService.PlayerState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = AudioService.PLAYER_TYPE_CACHE;
                        }
                    }
                }
                // The options menu depends on audioService and playlist, and both may just have
                // changed.
                supportInvalidateOptionsMenu();
                // If the service is paused on this very track, the elapsed time starts blinking to
                // show the paused state.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.playerState == AudioService.PlayerState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                            startBlinking();
                        }
                    }
                }
            } else {
                // Without a playlist of its own, the screen adopts the service's list only if it
                // is a non-empty cache-type list whose className equals this class's name or whose
                // classNameSuffix occurs in that name. It then shows the list's current track.
                Playlist currentList = audioService.getPlaylist();
                if (currentList != null && currentList.size() > 0 && audioService.getPlayerType() == AudioService.PLAYER_TYPE_CACHE) {
                    String episodeClassName = Podcast_1580844041_99e7bb8072_Episode.this.getClass().getName();
                    if (episodeClassName.equals(currentList.className) || episodeClassName.contains(currentList.classNameSuffix)) {
                        playlist = currentList;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Dropping the reference makes every helper that checks audioService fall back to its
            // no-service behaviour.
            serviceBound = false;
            audioService = null;
        }
    };
    private AudioServiceReceiver audioServiceReceiver;
    // Seekbar
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private ProgressBar downloadProgress;
    /**
     * Connection to the cache service. On arrival it selects the cache files and, when a track is
     * shown, refreshes that track's status, its saved seek position and the menu items.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            // Marked bound even if the reference is empty, so onStop still unbinds.
            cacheBound = true;
            if (cacheService != null) {
                // onStart makes the same two calls when the cache is already bound, so the cache
                // files are selected on every start whichever path runs.
                cacheService.switchCache("audio_cache.dat");
                cacheService.preloadCache("Podcast_1580844041_99e7bb8072_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshStatus(item.uri);
                        boolean isPlaying = false;
                        if (audioService != null) {
                            // When the player is on this exact track, the saved position is
                            // skipped, because the seek bar then follows the live position from
                            // setupSeekBar and the progress runnable.
                            isPlaying = playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                        }
                        if (!isPlaying) {
                            restoreCacheProgress(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheService = null;
        }
    };
    private BlinkTimer blinkTimer;
    /**
     * Phase of the blink: each timer tick shows the label when this is true and hides it when
     * false, then flips it.
     */
    private boolean blinkVisible;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Default play mode; onStart replaces it with the preference value before any click can use
     * it.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Runs the delayed status restore after a cached file is deleted.
     */
    private final Handler handler = new Handler();

    // Runnable to update seekbar progress
    private Runnable progressUpdater;

    /**
     * The two runnables are built here; they read the activity's fields each time they run, not
     * when they are created.
     */
    public Podcast_1580844041_99e7bb8072_Episode() {
        // Toggles the elapsed time label while the timer runs
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeText != null) {
                    if (blinkVisible) {
                        currentTimeText.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeText.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Seek bar updater. It reposts itself every 1000 ms only while the service is playing, so
        // a pause ends the chain and setupSeekBar starts a new one. For example, while playing at
        // position 65000 the bar is set to 65000 and the label to formatPosition(65000), and a
        // second later it runs again.
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (seekBar != null && audioService != null) {
                    if (audioService.isPlaying() || audioService.isPaused()) {
                        boolean playing = false;
                        if (playlist != null) {
                            // The bar is moved only when the service is on this screen's playlist
                            // and at this screen's track. When another track plays, the runnable
                            // keeps rescheduling but leaves the bar alone.
                            playing = playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                        }
                        if (playing) {
                            int position = audioService.getCurrentPosition();
                            // Zero or negative positions are shown as 0:00, with the bar at the
                            // start.
                            if (position > 0) {
                                seekBar.setProgress(position);
                                setCurrentTime(TimeFormat.formatPosition(position));
                            } else {
                                seekBar.setProgress(0);
                                setCurrentTime("0:00");
                            }
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(this, 1000);
                        }
                    }
                }
            }
        };

    }

    /**
     * Looks the seek bar up once and caches it; onStop clears the field, so the lookup repeats
     * after a restart.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * The cache state wins over the fallback unless it is NONE. Without a bound cache service the
     * fallback is always used.
     */
    private CacheState resolveCacheState(String uri, CacheState service) {
        // Example: a track that the cache reports as DOWNLOADED while the player plays it shows
        // DOWNLOADED rather than the PLAYING fallback. If the cache reports NONE, or no cache
        // service is bound, PLAYING is shown.
        CacheState result;
        if (cacheService != null) {
            result = cacheService.getStatus(uri);
        } else {
            result = CacheState.NONE;
        }
        if (result != CacheState.NONE) {
            return result;
        }
        return service;
    }

    /**
     * With -1 the colour comes from the toolbar_theme attribute of the current theme, and if that
     * attribute is 0 the stored themeColor is left as it was. Any other value is stored directly.
     * Either way the stored colour then tints the play and pause icons with SRC_IN and colours the
     * five labels below.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int theme = ScreenUtils.getThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ScreenUtils.getColorData(ScreenUtils.resolveTheme(this, theme));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(themeColor);
        }
        text = (TextView) findViewById(R.id.status_text);
        if (text != null) {
            text.setTextColor(themeColor);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(themeColor);
        }
        text = (TextView) findViewById(R.id.track_text);
        if (text != null) {
            text.setTextColor(themeColor);
        }
        text = (TextView) findViewById(R.id.date_text);
        if (text != null) {
            text.setTextColor(themeColor);
        }
    }

    /**
     * The intent is delivered through startService first. Binding follows only when the service is
     * not yet bound; otherwise the seek bar is refreshed at once, because no connection callback
     * will do it.
     */
    private void startAndBind(Intent serviceIntent) {
        startService(serviceIntent);
        // Attempt to bind the service
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * Puts the bar and the elapsed label back to zero, as happens when the player reports Stopped.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * The item is shown only when a service is bound, a track is on screen, this list is the
     * service's list and this track is not the list's current one. The menu is invalidated only
     * when the visibility actually changes.
     */
    private void updateGotoMenu() {
        if (gotoTrackItem != null) {
            boolean isVisible = gotoTrackItem.isVisible();
            boolean visible = false;
            if (audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack()) {
                visible = true;
            }
            if (isVisible != visible) {
                gotoTrackItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Returns 0 when the seek bar is missing, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
        int progress = 0;
        if (getSeekBar() != null) {
            progress = seekBar.getProgress();
        }
        return progress;
    }

    /**
     * The shown track's URI is the key for every cache service lookup and for matching broadcasts.
     * It is the empty string when there is no playlist or no item at trackIndex.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Empty or null names never match, so broadcasts without a URI are ignored.
     */
    private boolean isCurrentFile(String file) {
        return file != null && file.length() > 0 && file.equals(getCurrentFile());
    }

    /**
     * Compares against the playlist's own current index, unlike isCurrentPlaying, which uses the
     * service's currentTrackIndex.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isCurrentPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Resource array whose entries are class names relative to the package; onCreate reads the
        // same array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returns NONE without a cache service, so callers such as showTrack treat the track as not
     * downloading.
     */
    private CacheState getCacheState(String file) {
        CacheState state = CacheState.NONE;
        if (cacheService != null) {
            state = cacheService.getStatus(file);
        }
        return state;
    }

    /**
     * Renders the item at index into the labels, then refreshes status, saved progress, seek bar
     * range, menus and player controls. An index whose item is missing changes nothing, not even
     * trackIndex.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;
                String title = item.title;
                String description = item.description;
                String date = "";
                if (item.date != null && item.date.length() > 0) {
                    // A parsable date is shown relative to now, with minute resolution and
                    // abbreviated units. An unparsable one is shown as the raw string, and an
                    // empty one hides the date label.
                    Date pubDate = DateParser.parse(item.date);

                    Date now = new Date();
                    if (pubDate != null) {
                        date = DateUtils.getRelativeTimeSpanString(pubDate
                                .getTime(), now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
                                .toString();
                    } else {
                        date = item.date;
                    }
                }

                TextView field = (TextView) findViewById(R.id.title_text);
                if (field != null) {
                    field.setText(title);
                }
                field = (TextView) findViewById(R.id.track_text);
                // Example: trackIndex 2 in a ten-item playlist passes 3 and 10 to the x_of_y
                // string.
                if (trackIndex != -1 && playlist != null) {
                    String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (field != null) {
                        field.setText(trackText);
                        field.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                }
                field = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (field != null) {
                        field.setText(date);
                        field.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                }
                field = (TextView) findViewById(R.id.description_text);
                if (field != null) {
                    // A null description falls back to the no_description text, while an empty one
                    // is shown as it is.
                    field.setText(description == null ? getString(R.string.no_description) : description);
                }
                TextView heading = (TextView) findViewById(R.id.artist_heading);
                View line = findViewById(R.id.artist_line);
                field = (TextView) findViewById(R.id.artist_text);
                if ("".length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (field != null) {
                        field.setText("");
                        field.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                }
                // Status and saved position are re-read for the new URI. The download bar stays
                // only if the cache says this file is downloading.
                refreshStatus(item.uri);
                if (getCacheState(item.uri) != CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                restoreCacheProgress(item.uri);
                // Track duration
                if (item.duration > 0) {
                    setTotalTime(TimeFormat.formatDuration(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                updateGotoMenu();
                updateMenuItems();
                // Runs last, so the player's state overrides the cache-derived status and progress
                // set above.
                syncWithService();
            }
        }
    }

    /**
     * Mirrors the bound player's state onto the controls, using the same branches as the state
     * broadcast receiver. Nothing happens without a service.
     */
    private void syncWithService() {
        if (audioService != null) {
            // Play/Pause buttons
            updatePlayPauseButtons(audioService.isPlaying());

            // Only the four named states change the screen; any other value leaves the buttons as
            // the line above set them.
            AudioService.PlayerState state = audioService.playerState;
            if (state == AudioService.PlayerState.Playing) {
                // Start sending progress updates
                setupSeekBar();
                stopBlinking();
                // While playing, a cache state such as DOWNLOADED wins over PLAYING through
                // resolveCacheState.
                updateStatusText(resolveCacheState(getCurrentFile(), CacheState.PLAYING));
            } else {
                if (state == AudioService.PlayerState.Paused) {
                    startBlinking();
                    updateStatusText(CacheState.PAUSED);
                } else {
                    if (state == AudioService.PlayerState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        updateStatusText(resolveCacheState(getCurrentFile(), CacheState.STOPPED));
                    } else {
                        // While preparing, buffering is shown only for downloadable items that are
                        // not already cached; otherwise the status text is left as it was.
                        if (state == AudioService.PlayerState.Preparing) {
                            stopBlinking();
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(trackIndex);
                                if (item != null && item.isDownloadable()) {
                                    if (cacheService == null || !cacheService.hasCachedFile(item.uri)) {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Like the two setters below, it looks its view up on first use. onStop clears statusText, so
     * a restarted activity finds it again.
     */
    private void setStatusMessage(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    private void refreshStatus(String file) {
        if (cacheService != null) {
            CacheState state = cacheService.getStatus(file);
            updateStatusText(state);
        }
    }

    /**
     * STOPPED and READY blank the status line; every other state shows its own label.
     */
    private void updateStatusText(CacheState state) {

        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (state == CacheState.STOPPED || state == CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Without a cache service nothing can be downloaded. Otherwise any state except queued,
     * downloading, downloaded or playing allows it, including NONE, CANCELLED and ERROR.
     */
    private boolean canDownload(String file) {
        if (cacheService == null) {
            return false;
        }
        CacheState state = cacheService.getStatus(file);
        return state != CacheState.QUEUED && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
    }

    private boolean isDownloading(String file) {
        if (cacheService == null) {
            return false;
        }
        CacheState state = cacheService.getStatus(file);
        return state == CacheState.DOWNLOADING;
    }

    /**
     * Used for the cancel entries: a queued download can be cancelled too, while isDownloading
     * matches only an active one.
     */
    private boolean isQueuedOrDownloading(String file) {
        if (cacheService == null) {
            return false;
        }
        CacheState state = cacheService.getStatus(file);
        return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
    }

    /**
     * Acts only when the service is on this screen's list and track. The cache status is set to
     * PAUSED before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
            if (isPlaying) {
                if (cacheService != null) {
                    cacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
                }
                startService(new Intent("com.mivorio.dev459376.app973202.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
            }
        }
    }

    /**
     * First hands this playlist to the bound service and flags it as changed, so the track index
     * in the PLAY intent refers to this list. Local and asset items play directly. Remote,
     * downloadable, non-live items play from the cache if a copy is present, stream in STREAM
     * mode, and are otherwise queued for download with autoplay.
     */
    private void startPlayback(PlayMode mode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = AudioService.PLAYER_TYPE_CACHE;
                audioService.setPlaylistChanged(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isLocal() || item.isAsset()) {
                    // Local items play directly without the cache
                    Intent service = new Intent("com.mivorio.dev459376.app973202.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    // Each PLAY intent carries the track, the cache player type and the start
                    // position.
                    service.putExtra("com.mivorio.dev459376.app973202.extra.TRACK_INDEX", trackIndex);
                    service.putExtra("com.mivorio.dev459376.app973202.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_CACHE);
                    // The bar's position becomes both the SEEK_TO extra and the saved cache
                    // progress, so a drag before pressing play sets the start point. For example,
                    // a bar at 90000 starts the player at 90000 and stores 90000.
                    int position = getSeekProgress();
                    service.putExtra("com.mivorio.dev459376.app973202.extra.SEEK_TO", position);
                    if (cacheService != null) {
                        cacheService.setProgress(item.uri, position);
                    }
                    updateStatusText(CacheState.PLAYING);
                    startAndBind(service);
                } else if (!item.type.isLiveStream() && item.isDownloadable()) {
                    if (cacheService != null) {
                        // A cached file plays from the cache whatever the play mode.
                        if (cacheService.hasCachedFile(item.uri)) {
                            Intent service = new Intent("com.mivorio.dev459376.app973202.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            service.putExtra("com.mivorio.dev459376.app973202.extra.TRACK_INDEX", trackIndex);
                            service.putExtra("com.mivorio.dev459376.app973202.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_CACHE);
                            int position = getSeekProgress();
                            service.putExtra("com.mivorio.dev459376.app973202.extra.SEEK_TO", position);
                            cacheService.setProgress(item.uri, position);
                            // The status reads STREAMING only if the service already holds this
                            // file and reports streaming; otherwise it reads PLAYING.
                            updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
                            startAndBind(service);
                            return;
                        }
                        // Stream mode plays the remote URI. The status reads PLAYING only if the
                        // service is already playing this file from the cache; otherwise it reads
                        // STREAMING.
                        if (mode == PlayMode.STREAM) {
                            Intent service = new Intent("com.mivorio.dev459376.app973202.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            service.putExtra("com.mivorio.dev459376.app973202.extra.TRACK_INDEX", trackIndex);
                            service.putExtra("com.mivorio.dev459376.app973202.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_CACHE);
                            int position = getSeekProgress();
                            service.putExtra("com.mivorio.dev459376.app973202.extra.SEEK_TO", position);
                            cacheService.setProgress(item.uri, position);
                            updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isPlayingFromCache() ? CacheState.PLAYING : CacheState.STREAMING);
                            startAndBind(service);
                            return;
                        }
                        // Download mode: the seek position is saved before the download, which is
                        // handed the play intent, so playback resumes there once it finishes. Live
                        // streams and remote items that are not downloadable reach no branch here and
                        // start nothing.
                        if (canDownload(item.uri)) {
                            String uri = item.uri;
                            if (uri != null && uri.length() > 0) {
                                // Without external storage a toast is shown and nothing starts.
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    cacheService.setProgress(item.uri, getSeekProgress());
                                    PendingIntent playIntent = Podcast_1580844041_99e7bb8072.createPlayPendingIntent(this, playlist, trackIndex, item.title, IdGenerator.next());
                                    // A refused download shows a toast; either way the method
                                    // returns here.
                                    if (!cacheService.startDownload(uri, false, true, playIntent)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download,
                                                Toast.LENGTH_LONG).show();
                                    }
                                    return;
                                }
                                Toast.makeText(this, R.string.error_external_storage_not_available,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        // A downloadable remote item cannot be played at all while the cache
                        // service is unbound.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Also runs before the label has been looked up; each tick then does nothing until the label
     * exists.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stopping leaves the label visible even if the timer was in its hidden phase.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one of play and pause is visible, and a click on the surrounding buttons view
     * triggers the action of the visible button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClick : playClick);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Re-finds the bar on every call because onStop clears the field. When the player is ready and
     * on this track, the bar takes the service's duration and position, and the updater starts if
     * the player is playing. Otherwise the bar shows this track's saved cache progress, or 0.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean playing = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
            if (audioService.isPlayerReady() && playing) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);

                int position = audioService.getCurrentPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.formatPosition(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                duration = audioService.getDuration();
                setTotalTime(duration > 0 ? TimeFormat.formatPosition(duration) : "0:00");
                if (audioService.isPlaying()) {
                    // The updater reposts itself from here while playing, so it runs once a second
                    // until playback stops.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem track = null;
                if (playlist != null) {
                    track = playlist.getItem(trackIndex);
                }
                if (cacheService != null && track != null) {
                    int position = cacheService.getProgress(track.uri);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.formatPosition(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // Listener for seekbar progress change
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Both touch callbacks are empty; each change is applied as it arrives in
                // onProgressChanged.
                @Override
                public void
                onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void
                onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void
                onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
                    // Only user drags act. The player seeks only if it is on this track, but the
                    // label and the saved progress always follow, so a drag on a track that is not
                    // playing sets where startPlayback will begin.
                    if (fromUser) {
                        if (audioService != null) {
                            boolean playing = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                            if (playing) {
                                // Change playback position if user changes seekbar
                                audioService.seekTo(progress);
                            }
                            // Update time label
                            setCurrentTime(TimeFormat.formatPosition(progress));
                            if (cacheService != null) {
                                cacheService.setProgress(getCurrentFile(), progress);
                            }
                        }
                    }
                }
            });
            // Pause is shown only while the service plays this very track.
            updatePlayPauseButtons(audioService.isPlaying() && playing);
        }
    }

    /**
     * Handles POSITION_CHANGED. Positions for any other file are ignored, and for the shown file
     * the position is also saved as its progress.
     */
    private void onPositionChanged(String file, int position) {
        if (isCurrentFile(file)) {
            if (getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormat.formatPosition(position));
            }
            if (cacheService != null) {
                cacheService.setProgress(file, position);
            }
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Only a positive saved position is applied; 0 leaves the bar and the label as they are.
     */
    private void restoreCacheProgress(String uri) {
        if (cacheService != null) {
            int progress = cacheService.getProgress(uri);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormat.formatPosition(progress));
                }
            }
        }
    }

    /**
     * Download is offered for a downloadable, uncached file that canDownload allows; cancel only
     * while the cache reports DOWNLOADING; delete once the file is cached. Without a cache service
     * or playlist all three are hidden. The menu is invalidated only when some visibility changed,
     * and onPrepareOptionsMenu then applies its own rules on top.
     */
    private void updateMenuItems() {
        boolean updated = false;
        if (cacheService != null && playlist != null) {
            String file = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean show = false;
            if (item != null && item.isDownloadable() && !cacheService.hasCachedFile(file)) {
                show = true;
            }
            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean visible = show && canDownload(file);
                if (isVisible != visible) {
                    downloadItem.setVisible(visible);
                    updated = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean visible = show && isDownloading(file);
                if (isVisible != visible) {
                    cancelDownloadItem.setVisible(visible);
                    updated = true;
                }
            }
            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean visible = item != null && item.isDownloadable() && cacheService.hasCachedFile(getCurrentFile());
                if (isVisible != visible) {
                    deleteItem.setVisible(visible);
                    updated = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                updated = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                updated = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                updated = true;
            }
        }
        if (updated) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Keeps references to the items that other methods show and hide.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The base class receives the inflater along with the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go to current track is offered when this list is the service's list and its current
        // index is a valid track different from the one shown.
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isOnPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(isOnPlaylist && currentTrack != -1 && currentTrack != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }
        // Unlike updateMenuItems, cancel here also covers a queued download, and all three items
        // also depend on allowDownload.
        if (allowDownload && cacheService != null && playlist != null) {
            String file = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean show = false;
            if (item != null && item.isDownloadable() && !cacheService.hasCachedFile(file)) {
                show = true;
            }
            if (downloadItem != null) {
                downloadItem.setVisible(show && canDownload(file));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(show && isQueuedOrDownloading(file));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isDownloadable() && cacheService.hasCachedFile(getCurrentFile()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the long-press menu for the play, pause and buttons views, using numeric ids 11 to 19
     * that onContextItemSelected switches on. Without a cache service or playlist, only the header
     * is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // For an uncached downloadable track it adds download, cancel, stream, pause and stop
            // entries as the states allow, but no plain play entry.
            if (item != null && item.isDownloadable() && !cacheService.hasCachedFile(getCurrentFile())) {
                if (allowDownload && canDownload(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                String uri = getCurrentFile();
                boolean canStream = false;
                if (cacheService != null) {
                    CacheState state = cacheService.getStatus(uri);
                    // Streaming is offered only when the file is not already streaming,
                    // downloading, downloaded, playing or paused.
                    canStream = state != CacheState.STREAMING && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING && state != CacheState.PAUSED;
                }
                if (canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isCurrentPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                if (!isCurrentPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isCurrentPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isCurrentPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind depends only on the bar position, not on the player state.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            if (cacheService.hasCachedFile(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Adds an item only if that id is absent, so repeated calls cannot create duplicates.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, titleId);
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        Intent service;
        switch (item.getItemId()) {
            case 16:
                if (isCurrentPlaying()) {
                    pausePlayback();
                }
                return true;
            // 15 plays in the preferred mode, while 14 forces streaming.
            case 15:
                startPlayback(playMode);
                return true;
            case 14:
                startPlayback(PlayMode.STREAM);
                return true;
            // 11 downloads with autoplay through a play PendingIntent built for this list and
            // track. Without a bound cache service, the same request goes out as a DOWNLOAD
            // intent.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        int requestId = IdGenerator.next();
                        PendingIntent playIntent = Podcast_1580844041_99e7bb8072.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestId);
                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentFile(), false, true, playIntent);
                        } else {
                            service = new Intent("com.mivorio.dev459376.app973202.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.mivorio.dev459376.app973202.extra.FROM_URI", getCurrentFile());
                            service.putExtra("com.mivorio.dev459376.app973202.extra.AUTOPLAY", true);
                            service.putExtra("com.mivorio.dev459376.app973202.extra.AUTOPLAY_INTENT", playIntent);
                            startService(service);
                        }
                    }
                }
                return true;
            // 12 downloads without the autoplay intent, whether the service is bound or not.
            case 12:
                if (cacheService != null) {
                    cacheService.downloadAndAutoplay(getCurrentFile(), false);
                } else {
                    service = new Intent("com.mivorio.dev459376.app973202.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    service.putExtra("com.mivorio.dev459376.app973202.extra.FROM_URI", getCurrentFile());
                    service.putExtra("com.mivorio.dev459376.app973202.extra.AUTOPLAY", false);
                    startService(service);
                }
                return true;
            case 13:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            // Stop and rewind act only when this screen's list is the service's list.
            case 17:
                if (isPlaylistActive()) {
                    service = new Intent("com.mivorio.dev459376.app973202.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(service);
                }
                return true;
            // Rewind seeks the player to 0 and clears the saved progress of the playlist's current
            // item, which may differ from the shown track. The bar resets only if this track is
            // the one playing.
            case 18:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev459376.app973202.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev459376.app973202.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * A TRACK_CHANGED broadcast for the track already on screen causes no redraw.
     */
    private void onTrackChanged(int index) {
        if (index != trackIndex) {
            showTrack(index);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        int stringId;
        switch (item.getItemId()) {
            case R.id.share:
                // Falls back to the activity title when there is no playlist.
                String title = this.getTitle().toString();
                if (playlist != null) {
                    String shareText = "";
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        String text = track.title;
                        String artist = track.artist;
                        String album = track.album;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        String strDate = track.date;
                        boolean hasDate = strDate != null && strDate.length() > 0;
                        // Example: title T with artist A, album B and a parsable date gives "T (A,
                        // B, date) uri"; with only an album, "T (B) uri". A date that does not
                        // parse is dropped, but the parentheses are still written when it was the
                        // only detail.
                        if (hasArtist || hasAlbum || hasDate) {
                            text = text + " (";
                            if (hasArtist) {
                                text = text + artist;
                                if (hasAlbum) {
                                    text += ", " + album;
                                }
                                if (hasDate) {
                                    Date date = DateParser.parse(strDate);
                                    if (date != null) {
                                        text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                text += album;
                                if (hasDate) {
                                    Date date = DateParser.parse(strDate);
                                    if (date != null) {
                                        text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(strDate);
                                if (date != null) {
                                    text += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            text += ")";
                        }
                        text += " ";
                        // With no item at trackIndex the share text stays empty, and that empty
                        // string is what goes into listening_to.
                        shareText = text + track.uri;
                    }
                    title = shareText;
                }
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(sharingIntent);
                return true;
            case R.id.stop:
                if (isPlaylistActive()) {
                    startService(new Intent("com.mivorio.dev459376.app973202.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                return true;
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.download:
                if (cacheService != null) {
                    cacheService.downloadAndAutoplay(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev459376.app973202.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev459376.app973202.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev459376.app973202.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev459376.app973202.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev459376.app973202.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            // Shows the list's current track, or explains in a toast that there is no current
            // track or no playlist.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int current = playlist.getCurrentIndex();
                    if (current != -1) {
                        showTrack(current);
                        return true;
                    }
                    stringId = R.string.no_current_track;
                } else {
                    stringId = R.string.error_no_playlist;
                }
                Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1580844041_99e7bb8072_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * A new intent reuses this activity: the playlist is refreshed from the manager if the manager
     * has one, and TRACK_INDEX is shown when given.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        setIntent(intent);
        Playlist list = Podcast_1580844041_99e7bb8072_PlaylistManager.getCurrentPlaylist();
        if (list != null) {
            playlist = list;
        }
        int index = intent
                .getIntExtra("TRACK_INDEX", -1);
        if (index != -1) {
            showTrack(index);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Inflates the controls, wires clicks and long-press menus, finds this screen's index among
     * the listed classes, and shows a track when a playlist is already held. Binding and receivers
     * wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1580844041_99e7bb8072_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps the id of the inflated layout's own root instead of applying a new one.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClick);
            // Play, pause and the buttons area all open the same context menu on long press.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClick);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        // Each entry is prefixed with the package name and compared with the fully qualified list
        // class name, and the first match's position is stored. Nothing changes when the package
        // name differs from that literal prefix.
        if (activityIndex == -1) {
            int[] stringArrays = new int[1];
            stringArrays[0] = R.array.activity_000_classes;
            String packageName;
            if (stringArrays.length > 0) {
                int resId = stringArrays[0];
                String[] classNames = getResources().getStringArray(resId);
                packageName = getPackageName();
                String prefix = packageName + ".";
                for (int index = 0; index < classNames.length; ++index) {
                    String currentClassName = prefix + classNames[index];
                    if ("com.mivorio.dev459376.app973202.Podcast_1580844041_99e7bb8072".equals(currentClassName)) {
                        activityIndex = index;
                        break;
                    }
                }
            }
        }
        // A restored index is shown here only if a playlist is already held. Otherwise onStart
        // shows it, because onStart prefers a trackIndex other than -1 over the intent.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt(TRACK_ID);
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra(
                        "TRACK_INDEX", -1);
                // The playlist is refreshed from the manager just before showTrack, which needs
                // it.
                playlist = Podcast_1580844041_99e7bb8072_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }

        findViewById(R.id.contentAdLayout);
        AdLoader.load();

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);


        // -1 takes the colour from the toolbar theme until onToolbarSwatchReady supplies one.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdLoader.load();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate restores this value, and onStart uses it to show the same episode again.
        outState.putInt(TRACK_ID, trackIndex);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs before the unbinding below, while cacheService still holds the bound service.
        AudioCacheService.requestSave(this, cacheService);
        // Binding flags are reset together with the references, so that the next onStart binds
        // again. A bind still waiting for its connection is released as well.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Cleared so that the lazy lookups find the views again after a restart.
        statusText = null;
        seekBar = null;
    }

    /**
     * Shows the track first, preferring trackIndex over the intent's TRACK_INDEX, then reads the
     * play mode, binds both services and registers the receivers. Status, saved progress and menu
     * items are completed once the connections arrive.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (playlist == null) {
            // Check for playlist in PlaylistManager
            playlist = Podcast_1580844041_99e7bb8072_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int index;
            if (trackIndex != -1) {
                index = trackIndex;
                showTrack(index);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }
        playMode = PodcastPreferences.getPlayMode(this);
        // The playback service is only bound here with a START intent; startAndBind starts it once
        // playback is requested.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent service = new Intent("com.mivorio.dev459376.app973202.audio.action.START", null, getApplicationContext(), AudioService.class);
            service.putExtra("com.mivorio.dev459376.app973202.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_CACHE);
            bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // A new cache binding both starts and binds the service. When it is still bound from
        // earlier, the cache files are reselected in the else branch, because no connection
        // callback will run.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent service = new Intent("com.mivorio.dev459376.app973202.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(service);
            bindService(service, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            if (cacheBound && cacheService != null) {
                cacheService.switchCache("audio_cache.dat");
                cacheService.preloadCache("Podcast_1580844041_99e7bb8072_cache.dat");
            }
        }

        // Each receiver is registered once and kept until onStop unregisters and clears it.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev459376.app973202.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev459376.app973202.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev459376.app973202.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev459376.app973202.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev459376.app973202.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev459376.app973202.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev459376.app973202.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev459376.app973202.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev459376.app973202.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev459376.app973202.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev459376.app973202.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev459376.app973202.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev459376.app973202.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev459376.app973202.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev459376.app973202.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev459376.app973202.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev459376.app973202.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }
        // Does little before the playback service connects; onServiceConnected calls it again.
        setupSeekBar();
    }

    /**
     * A background of -1 is ignored. The foreground always goes to applyThemeColor, where -1 again
     * means the theme's colour.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        if (bgColor != -1) {
            swatchColor = bgColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColor(fgColor);
    }

    /**
     * Play runs with the preference mode that onStart read.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startPlayback(playMode);
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Single listener instances, so updatePlayPauseButtons can swap them on the buttons view.
     */
    private PlayClickListener playClick = new PlayClickListener();
    private PauseClickListener pauseClick = new PauseClickListener();

    /**
     * Reports downloads of the shown file only; broadcasts for other URIs are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev459376.app973202.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev459376.app973202.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    long progress = intent.getLongExtra("com.mivorio.dev459376.app973202.extra.PROGRESS_BYTES", 0);
                    long max = intent.getLongExtra("com.mivorio.dev459376.app973202.extra.TOTAL_BYTES", 0);
                    // With a known total, the status text and the bar are both set, using sizes
                    // scaled by scaleBytes, and the bar hides once the scaled count reaches the
                    // total. With a total of 0 only the byte count is shown.
                    if (max > 0) {
                        setStatusMessage(TimeFormat.formatDownloadProgress(context, progress, max, context.getString(R.string.downloading_x_of_y_bytesize)));
                        int downloadedBytes = TimeFormat.scaleBytes(progress);
                        int totalBytes = TimeFormat.scaleBytes(max);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalBytes);
                            downloadProgress.setProgress(downloadedBytes);
                            downloadProgress.setVisibility(downloadedBytes < totalBytes ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormat.formatDownloadedBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            } else {
                if ("com.mivorio.dev459376.app973202.FileDownloader.broadcast.CANCELLED".equals(action)) {
                    String uri = intent.getStringExtra("com.mivorio.dev459376.app973202.extra.FROM_URI");
                    if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                        updateStatusText(CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                } else {
                    if ("com.mivorio.dev459376.app973202.FileDownloader.broadcast.ERROR".equals(action)) {
                        String uri = intent.getStringExtra("com.mivorio.dev459376.app973202.extra.FROM_URI");
                        if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                            // A message from the broadcast is shown inside error_message; without
                            // one the ERROR label is used.
                            String error = intent.getStringExtra("com.mivorio.dev459376.app973202.extra.ERROR_MESSAGE");
                            if (error != null && error.length() > 0) {
                                setStatusMessage(context.getString(R.string.error_message, error));
                            } else {
                                updateStatusText(CacheState.ERROR);
                            }
                            hideDownloadProgress();
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Follows cache events. A load of either of the two cache files refreshes the menus, and the
     * other events apply only to the shown file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev459376.app973202.AudioCache.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev459376.app973202.extra.FILENAME");
                if (file != null && (file.equals("audio_cache.dat") || file.equals("Podcast_1580844041_99e7bb8072_cache.dat"))) {
                    updateMenuItems();
                }
            } else {
                if ("com.mivorio.dev459376.app973202.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                    String uri = intent.getStringExtra("com.mivorio.dev459376.app973202.extra.FROM_URI");
                    if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                        updateMenuItems();
                    }
                } else if ("com.mivorio.dev459376.app973202.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev459376.app973202.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                    // Downloaded and already-cached events are handled alike: the file is marked
                    // DOWNLOADED, together with the player's current position when a playback
                    // service is bound.
                    String uri = intent.getStringExtra("com.mivorio.dev459376.app973202.extra.FROM_URI");
                    if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        updateStatusText(CacheState.DOWNLOADED);
                        if (uri != null) {
                            if (cacheService != null && playlist != null) {
                                int progress = -1;
                                if (audioService != null) {
                                    progress = audioService.getCurrentPosition();
                                }
                                // -1 means no playback service is bound, so only the status is
                                // stored.
                                if (progress != -1) {
                                    cacheService.setProgressWithStatus(uri, progress, CacheState.DOWNLOADED);
                                } else {
                                    cacheService.setStatus(uri, CacheState.DOWNLOADED);
                                }
                            }
                        }
                    }
                } else if ("com.mivorio.dev459376.app973202.AudioCache.broadcast.DELETED".equals(action)) {
                    String uri = intent.getStringExtra("com.mivorio.dev459376.app973202.extra.FROM_URI");
                    if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            // The deleted message stays for 4500 ms. The status then returns to
                            // PLAYING, PAUSED or the cache's state for the file, and the menus are
                            // refreshed.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            updateStatusText(CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            updateStatusText(CacheState.PAUSED);
                                        } else {
                                            if (cacheService != null) {
                                                updateStatusText(cacheService.getStatus(getCurrentFile()));
                                            }
                                        }
                                    } else if (cacheService != null) {
                                        updateStatusText(cacheService.getStatus(getCurrentFile()));
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast_1580844041_99e7bb8072_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                } else if ("com.mivorio.dev459376.app973202.AudioCache.broadcast.CANCELLED".equals(action)) {
                    String uri = intent.getStringExtra("com.mivorio.dev459376.app973202.extra.FROM_URI");
                    if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                        updateStatusText(CacheState.CANCELLED);
                        updateMenuItems();
                    }
                } else if ("com.mivorio.dev459376.app973202.AudioCache.broadcast.ERROR".equals(action)) {
                    String uri = intent.getStringExtra("com.mivorio.dev459376.app973202.extra.FROM_URI");
                    if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                        String error = intent.getStringExtra("com.mivorio.dev459376.app973202.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, error));
                        } else {
                            updateStatusText(CacheState.ERROR);
                        }
                        updateMenuItems();
                    }
                } else if ("com.mivorio.dev459376.app973202.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                    // This event names the file under FILE rather than FROM_URI, and its STATUS
                    // string must be the name of a CacheState constant for valueOf.
                    String file = intent.getStringExtra("com.mivorio.dev459376.app973202.extra.FILE");
                    if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                        String status = intent.getStringExtra("com.mivorio.dev459376.app973202.extra.STATUS");
                        if (status != null) {
                            CacheState state = CacheState.valueOf(status);
                            updateStatusText(state);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Follows the playback service's broadcasts for state changes, positions, track changes and
     * errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev459376.app973202.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev459376.app973202.extra.STATE");
                int type = intent.getIntExtra("com.mivorio.dev459376.app973202.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev459376.app973202.extra.CURRENT_ITEM");
                // State changes apply only to the cache player type, when this screen shows the
                // playlist's current track and the broadcast item is that same item. Anything else
                // resets this screen to its stopped look.
                if (type == AudioService.PLAYER_TYPE_CACHE &&
                        playlist != null &&
                        item != null &&
                        playlist.getCurrentIndex() == trackIndex
                        && item.isSameAs(playlist.getCurrentItem())) {
                    // The state string must name a PlayerState constant; the branches below match
                    // syncWithService.
                    AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                    updatePlayPauseButtons(playerState == AudioService.PlayerState.Playing);
                    if (playerState == AudioService.PlayerState.Playing) {
                        setupSeekBar();
                        stopBlinking();
                        updateStatusText(resolveCacheState(getCurrentFile(), CacheState.PLAYING));
                    } else {
                        if (playerState == AudioService.PlayerState.Paused) {
                            startBlinking();
                            updateStatusText(CacheState.PAUSED);
                        } else {
                            if (playerState == AudioService.PlayerState.Stopped) {
                                resetProgress();
                                stopBlinking();
                                updateStatusText(resolveCacheState(getCurrentFile(), CacheState.STOPPED));
                            } else {
                                if (playerState == AudioService.PlayerState.Preparing) {
                                    stopBlinking();
                                    if (playlist != null) {
                                        AudioItem itemTrack = playlist.getItem(trackIndex);
                                        if (itemTrack != null && itemTrack.isDownloadable()) {
                                            if (cacheService == null || !cacheService.hasCachedFile(itemTrack.uri)) {
                                                setStatusMessage(getString(R.string.buffering));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Only entering Playing updates the go-to-current-track item.
                    AudioService.PlayerState pstate = AudioService.PlayerState.valueOf(state);
                    if (pstate == AudioService.PlayerState.Playing) {
                        updateGotoMenu();
                    }
                } else {
                    // States for another player type, list or track leave this screen at zero,
                    // with play showing and no blinking.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            } else if ("com.mivorio.dev459376.app973202.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev459376.app973202.extra.FILE");
                int position = intent.getIntExtra("com.mivorio.dev459376.app973202.extra.SEEK_POSITION", 0);
                onPositionChanged(file, position);
            } else if ("com.mivorio.dev459376.app973202.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now-playing text is not shown on this screen
            } else if ("com.mivorio.dev459376.app973202.broadcast.TRACK_CHANGED".equals(action)) {
                // -1 when the extra is missing.
                int track = intent.getIntExtra("com.mivorio.dev459376.app973202.extra.TRACK_INDEX", -1);
                onTrackChanged(track);
            } else if ("com.mivorio.dev459376.app973202.broadcast.ERROR".equals(action)) {
                // Errors are shown only while a playback service is bound.
                if (audioService != null) {
                    updateStatusText(CacheState.ERROR);
                }
            }
        }
    }

}
