/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. The Intent's action picks the branch in
 * onHandleIntent. A cancel request is caught earlier, in onStartCommand on the main thread, which
 * is why the cancel flag, store and expander fields are volatile. Each step records an
 * ExpandStatus both in a field and in private shared preferences, so the static isExpanding-style
 * checks can read it from any context without a service instance. The static currentPlaylist is
 * shared state: a load or expand replaces it, a save writes it out, and an expand starts from it.
 */
package com.mivorio.dev459376.app973202;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast_1580844041_99e7bb8072_PlaylistManager extends IntentService {

	// Common
    public static final String BROADCAST_ERROR = "com.mivorio.dev459376.app973202.Podcast_1580844041_99e7bb8072.PlaylistManager.broadcast.ERROR";

    // Actions for the Intent that calls this service and their broadcast confirmations
    private static final String ACTION_CANCEL = "com.mivorio.dev459376.app973202.Podcast_1580844041_99e7bb8072.PlaylistManager.action.CANCEL";
    /**
     * Expand requests build a new playlist from string-array resources named by the EXTRA_*_RES_ID
     * extras, then broadcast BROADCAST_PLAYLIST_EXPANDED with the new playlist id.
     */
    private static final String ACTION_EXPAND = "com.mivorio.dev459376.app973202.Podcast_1580844041_99e7bb8072.PlaylistManager.action.EXPAND";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev459376.app973202.Podcast_1580844041_99e7bb8072.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Load requests end in BROADCAST_PLAYLIST_LOADED on success, BROADCAST_PLAYLIST_NOT_LOADED
     * when the file was missing, stale or unreadable, or BROADCAST_ERROR for an empty filename or
     * a cancel.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev459376.app973202.Podcast_1580844041_99e7bb8072.PlaylistManager.action.LOAD";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev459376.app973202.Podcast_1580844041_99e7bb8072.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev459376.app973202.Podcast_1580844041_99e7bb8072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_SAVE = "com.mivorio.dev459376.app973202.Podcast_1580844041_99e7bb8072.PlaylistManager.action.SAVE";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev459376.app973202.Podcast_1580844041_99e7bb8072.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Regular extras
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev459376.app973202.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev459376.app973202.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev459376.app973202.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev459376.app973202.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev459376.app973202.PlaylistManager.extra.FILENAME";
    /**
     * Zero turns off the age check in loadPlaylist; loadIntent always sends zero.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev459376.app973202.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Ignored when EXTRA_FILENAME is an empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev459376.app973202.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Shared preferences variables
	private static final String PREFERENCES = "com.mivorio.dev459376.app973202.Podcast_1580844041_99e7bb8072.PlaylistManager";
	/**
	 * Key holding ExpandStatus.name(); readStatus parses it back with valueOf.
	 */
	private static final String PREFS_STATUS = "STATUS";

    // Broadcast extras
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev459376.app973202.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries status.name() on error and not-loaded broadcasts, so receivers can tell which
     * failure happened.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev459376.app973202.PlaylistManager.extra.STATUS";

    // Current playlist
    private static Playlist currentPlaylist;


    // Manager for local broadcasts
    private LocalBroadcastManager localBroadcastManager;

	// This indicates the execution status
	private volatile ExpandStatus status = ExpandStatus.UNKNOWN;

    // Set this true to cancel execution
    private volatile boolean cancelled;

    // Loader and saver
    private volatile Playlist.PlaylistStore store;

    // Expander
    private volatile Playlist.PlaylistBuilder expander;

    public Podcast_1580844041_99e7bb8072_PlaylistManager() {
        super("Podcast_1580844041_99e7bb8072_PlaylistManager");
    }

    /**
     * Lets other code supply the playlist that a later save or expand request works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper sends through this manager, so it is set up here before any
        // intent is handled.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop the current activity
        if ( status != ExpandStatus.SAVING ) {
            // Skipped while status is SAVING, so a save under way is not flagged CANCELLED;
            // otherwise a store still loading or saving is.
            if ( store != null && (store.state == Playlist.PlaylistStore.StoreState.LOADING || store.state == Playlist.PlaylistStore.StoreState.SAVING) ) {
                store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, but only while it is STARTED or WORKING.
        if ( expander != null && (expander.state == Playlist.PlaylistBuilder.ExpanderState.WORKING || expander.state == Playlist.PlaylistBuilder.ExpanderState.STARTED) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches the store and expander while an earlier request is still running; as a
            // queued intent it would only be seen after that work finished.
            if (ACTION_CANCEL.equals(action)) {
                // Sets the cancelled flag to true so work stops
                cancelled = true;
                // Attempt to cancel the currently running task
                if ( store != null ) {
                    store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if ( expander != null ) {
                    expander.cancel();
                }
                // Kill the service
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass; onHandleIntent has no branch for
        // ACTION_CANCEL, so nothing happens there.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds a load request with max age 0, so the saved playlist is accepted however old it is.
     */
    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1580844041_99e7bb8072_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a file in the current thread. This should be called from a non-UI thread
     * as it will block until the file is loaded.
     *
     * @param filename the name of the file to load
     * @return null if an error occurred otherwise the loaded playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // Stays null unless the store reports LOADED and the age check passes; the caller uses
        // null to send NOT_LOADED.
        Playlist list = null;
        // Kept in the field, not a local, so onStartCommand and onDestroy can cancel this load
        // from another thread.
        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                // Taken before loading, so the time spent reading the file does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                // If load returns without reaching LOADED, for example after a cancel, nothing is
                // built and the status stays LOADING as the caller set it.
                if ( !store.isBusy() && store.state == Playlist.PlaylistStore.StoreState.LOADED ) {
                    long age = now - store.timestamp;
                    // Check if too old? if maxAgeMilliSecs is 0 then we don't care how old the playlist is
                    if ( maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs) ) {
                        setStatus(ExpandStatus.STALE);
                    } else {
                        list = new Playlist(store, this);
                        setStatus(ExpandStatus.FRESH);
                        // The list goes to AudioService.play here, before the caller broadcasts
                        // BROADCAST_PLAYLIST_LOADED.
                        AudioService.play(list);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(ExpandStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ExpandStatus.ERROR_LOADING);
            }
        }
        return list;
    }

    /**
     * Reads the persisted status, so it answers from any context, even when no service instance
     * exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == ExpandStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Writes the playlist through a new PlaylistStore. It reports SAVED with
     * BROADCAST_PLAYLIST_SAVED, or ERROR_SAVING with BROADCAST_ERROR for a null playlist, a null
     * or empty filename, or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(ExpandStatus.ERROR_SAVING);
            broadcastError(filename,null);
            return;
        }
        setStatus(ExpandStatus.SAVING);
        // Replacing the field lets a cancel reach this save, though onDestroy spares it while
        // status is SAVING.
        store = new Playlist.PlaylistStore(playlist);
        if (store == null) {
        	return;
        }
    	try {
            // Save the playlist file
            store.save(this, filename);
            setStatus(ExpandStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(ExpandStatus.ERROR_SAVING);
            broadcastError(filename,null);
        }
    }

    /**
     * Sets the execution status and persists it to the shared preferences.
     */
    private void setStatus(ExpandStatus status) {
        this.status = status;
        // The field feeds error broadcasts; the stored copy feeds readStatus.
        saveStatus(PREFS_STATUS,status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String name, ExpandStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                // commit writes synchronously, so the stored status is in place before the
                // broadcast that usually follows.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status set just before this call, such as ERROR_SAVING or CANCELLED_EXPANDING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if ( filename != null ) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if ( playlistID != null ) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(ExpandStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is one day; it applies only when the extra is missing, and
                // loadIntent sends 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(ExpandStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                } else {
                    // Load the playlist store but check that it's not too old
                    Playlist playlist = loadPlaylist(filename,maxAge);
                    // Checked before the result: a set cancel flag, a store still busy or a
                    // cancelled expander turns even a loaded playlist into CANCELLED_LOADING.
                    if ( cancelled || (store != null && store.isBusy()) || (expander != null && expander.isCancelled()) ) {
                        setStatus(ExpandStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    } else if ( playlist != null ) {
                        if ( playlist != null ) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the shared playlist, so later save and expand requests use
                            // it.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(i);
                        }
                    } else {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // status here is NOT_FOUND, STALE or ERROR_LOADING as set by loadPlaylist,
                        // or LOADING when the store ended without LOADED.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(i);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(ExpandStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds now; a null playlist ends in ERROR_SAVING.
                savePlaylist(currentPlaylist,filename);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(ExpandStatus.EXPANDING);

                // Captured once, so the original id and fields stay fixed even if currentPlaylist
                // is replaced during the build.
                final Playlist originalPlaylist = currentPlaylist;

                if ( originalPlaylist == null ) {
                    setStatus(ExpandStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                } else {
                    Playlist playlist = null;
                    final String originalPlaylistId = originalPlaylist.id;
                    // A missing extra yields 0, which is passed to getStringArray like any other
                    // id.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String newFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: filename "" gives false whatever the flag says; a null filename
                    // keeps the flag, and savePlaylist then reports ERROR_SAVING.
                    final boolean andThenSave = "".equals(newFileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if ( cancelled ) {
                        setStatus(ExpandStatus.CANCELLED_EXPANDING);
                        broadcastError(null,originalPlaylist.id);
                    } else {
                        // Try and retrieve resources
                        Resources res = getResources();
                        if ( res != null ) {
                            // Create an expander and use the playlist to pass the original playlist information
                            expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
                            if ( expander != null ) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.rootUri = originalPlaylist.rootUri;
                                expander.defaultImageFileName = originalPlaylist.defaultImageFileName;
                                expander.defaultImageExtension = originalPlaylist.defaultImageExtension;
                                expander.defaultImagePrefix = originalPlaylist.defaultImagePrefix;
                                // rootUri and the default image fields are set on the builder
                                // before build, so the expanded playlist is built with the
                                // original playlist's values for them.
                                playlist = expander.build(files,titles,descriptions,trackTypes).create();
                            }
                        }
                    }

                    // Cancellation is checked before the null result, so a build stopped by cancel
                    // reports CANCELLED_EXPANDING, not ERROR_EXPANDING.
                    if (expander != null && expander.isCancelled() ) {
                        setStatus(ExpandStatus.CANCELLED_EXPANDING);
                        broadcastError(null,originalPlaylistId);
                    } else if (playlist == null) {
                        setStatus(ExpandStatus.ERROR_EXPANDING);
                        broadcastError(null,originalPlaylistId);
                    } else {
                        setStatus(ExpandStatus.EXPANDED);
                        // AudioService is given the original playlist, before currentPlaylist is
                        // replaced by the expanded one.
                        AudioService.expanded(originalPlaylist);
                        if ( playlist != null ) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(i);
                        }
                        // The save runs after the expanded broadcast, so receivers get EXPANDED
                        // first and then a SAVED or error broadcast.
                        if (andThenSave) {
                            savePlaylist(playlist,newFileName);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise parses the stored name with
     * ExpandStatus.valueOf.
     */
    private static ExpandStatus readStatus(ContextWrapper context) {
		ExpandStatus status = ExpandStatus.UNKNOWN;
    	SharedPreferences preferences = context.getSharedPreferences(PREFERENCES,Context.MODE_PRIVATE);
    	if ( preferences != null && preferences.contains(PREFS_STATUS)) {
    		status = ExpandStatus.valueOf(preferences.getString(PREFS_STATUS, ExpandStatus.UNKNOWN.name()));
    	}
    	return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	ExpandStatus status = readStatus(context);
    	return status == ExpandStatus.LOADING || status == ExpandStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	ExpandStatus status = readStatus(context);
    	return status == ExpandStatus.SAVING || status == ExpandStatus.EXPANDING;
    }

	/**
	 * Matches the start of the ACTION_ and BROADCAST_ strings, but not the EXTRA_ keys, which use
	 * a shorter prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev459376.app973202.Podcast_1580844041_99e7bb8072.PlaylistManager.";
	}
}
