/*
 * Shows a podcast's episode list and drives its playback, downloads and related actions through
 * two bound services: AudioService for playing and AudioCacheService for downloaded copies.
 * onCreate either asks the playlist manager service to load the stored list or builds a manual
 * list at once. Lists reported back to PlaylistManagerReceiver are merged into the audio service
 * by syncPlaylistWithService and shown through PlaylistAdapter by refreshList. onStart binds both
 * services and registers four local broadcast receivers, and onStop undoes each of these and asks
 * for the playlist and cache to be saved. CacheSyncTask reconciles cache entries with files on
 * storage and with the item the service is playing, off the main thread, and redraws the rows when
 * anything changed. Row context menus are routed by menu group id through onContextItemSelected,
 * and the set-as-sound actions pass through a write-settings then storage permission chain held in
 * pendingRequestCode and pendingTrackIndex.
 */
package com.mivorio.dev459376.app973202;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as its own click listener for the transport buttons and as the PlaylistAdapter's row click
 * and context-menu listener, so the adapter calls back into onItemClick and
 * onCreateItemContextMenu with track indexes.
 */
public class Podcast_1580844041_99e7bb8072 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
    /**
     * Name of the stored playlist file. The LOAD, SAVE and EXPAND requests and the reload
     * PendingIntent inside each play request all pass this same name, so they all refer to one
     * stored list.
     */
    private static final String FILENAME_PLAYLIST = "Podcast_1580844041_99e7bb8072_playlist.json";
    /**
     * Cache index preloaded after the shared audio_cache.dat, both on first bind and on later
     * onStart calls; the LOADED broadcast handler resynchronises when either of these two names is
     * reported.
     */
    private static final String FILENAME_CACHE    = "Podcast_1580844041_99e7bb8072_cache.dat";

    /**
     * Ids for the managed dialogs: showDialog creates each one once through onCreateDialog and
     * refills it through onPrepareDialog every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO           = 2;
    private static final int DIALOG_GETTING_TRACK_INFO   = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue
     * the set-as-sound chain.
     */
    private static final int RESULT_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; each key has to be
     * read with the same type it was written with.
     */
    private static final String KEY_GETTING_TRACK_INFO         = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_HTML              = "LastBadHtml";
    private static final String KEY_SHOWING_TRACK_INFO         = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE           = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ARTIST          = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR            = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_ALBUM           = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_DESCRIPTION     = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SHOUTCAST       = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_SCROLL_Y        = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_READY  = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION        = "NeedRefreshAction";
    private static final String KEY_STATUS_TEXT                = "StatusText";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE     = "PlaylistIsExpandable";

    // Private class members
    private static boolean downloadMenuEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it about the material parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // Private members
    private            AudioService         audioService;
    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop;
     * the null test in onStart keeps a receiver from being registered twice.
     */
    private            AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound is true only between onServiceConnected and a disconnect or onStop, while
     * cacheBindRequested stays true from bindService until onStop. Together they let onStart bind
     * once and let onStop unbind even when the connection has not arrived yet.
     */
    private            boolean              cacheBound;
    private            boolean              cacheBindRequested;
    /**
     * Set from the binder in cacheConnection and cleared in onStop; its users check for null
     * because binding completes asynchronously after onStart.
     */
    private            AudioCacheService    audioCacheService;
    private            AudioCacheServiceReceiver audioCacheServiceReceiver;
    private            SetRingtoneReceiver  setRingtoneReceiver;
    private            PlaylistManagerReceiver playlistManagerReceiver;
    private            LocalBroadcastManager localBroadcastManager;
    /**
     * Only the task most recently started by startCacheSync; onStop cancels it.
     */
    private            CacheSyncTask        cacheSyncTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and searched by
     * onPrepareDialog and onSaveInstanceState.
     */
    private            View                 trackInfoView;
    /**
     * Scroll offset of the description in the track info dialog. It is saved across recreation and
     * reapplied by onPrepareDialog, and reset to 0 whenever a new item's info is shown.
     */
    int                  trackInfoScrollY;
    /**
     * The trackInfo strings are what the track info dialog displays: setTrackInfo fills them,
     * onSaveInstanceState saves them and onPrepareDialog hides the section of any that is null or
     * empty.
     */
    String               trackInfoTitle;
    String               trackInfoAlbum;
    String               trackInfoArtist;
    String               trackInfoYear;
    String               trackInfoShoutcast;
    String               trackInfoDescription;
    /**
     * Item whose metadata is being fetched; non-null means the progress dialog belongs to it. It
     * is saved as a Parcelable so that a recreated activity treats track info as being restored.
     */
    AudioItem            gettingTrackInfo;
    /**
     * Running metadata task. It is cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared once its result is shown.
     */
    MetadataTask         trackInfoTask;
    /**
     * Uri of the last live stream whose metadata came back null; isNewHtml uses it to skip
     * querying that stream again. It is declared volatile so a write on one thread is seen by
     * reads on another.
     */
    volatile           String               lastBadHtml;
    /**
     * True when the list comes from the playlist manager (load or expand) rather than being built
     * in onCreate. It decides whether onStop saves the list and whether onRestart resets the ad
     * loader.
     */
    private            boolean              playlistExpandable;
    /**
     * One-shot request to play track 0 once the list and the service are both present. onCreate
     * sets it false, and each consumer clears it after use.
     */
    private            boolean              autoPlayFirst;
    /**
     * True after onRetainCustomNonConfigurationInstance and until the next onPause.
     */
    private            boolean              retainingInstance;
    /**
     * Refresh menu item whose action view is expanded as a progress indicator; null when
     * needRefreshAction is false or the menu is not built yet.
     */
    private            MenuItem             refreshMenuItem;
    /**
     * Remembers a progress request made before refreshMenuItem existed, so onCreateOptionsMenu can
     * start it once the item is found.
     */
    private            boolean              startProgressWhenActionReady;
    /**
     * Whether the options menu keeps the refresh item; set from Playlist.isExpandable, so only
     * expandable lists get it.
     */
    private            boolean              needRefreshAction;
    /**
     * True while the track info dialog is open; its OK button and cancel listener clear it.
     */
    boolean              showingTrackInfo;
    /**
     * The list on screen. After onServiceConnected it may be the very instance the service holds,
     * so index changes made here are seen by the service.
     */
    private            Playlist             playlist;
    private            AudioCacheController audioCacheController;
    /**
     * Toolbar background colour from onToolbarSwatchReady; a -1 from the caller leaves it
     * unchanged.
     */
    private            int                  themeColor;
    /**
     * Last text given to setTrackTitle, saved so that a recreated activity shows it again.
     */
    private            String               statusText;
    /**
     * Label id for the fallback share text; -1 means it has not been looked up yet, which onCreate
     * does.
     */
    int                  activityCode       = -1;
    /**
     * Set-as-sound request waiting on a permission answer: 1 ringtone, 2 notification, 3 alarm,
     * with its track index. -1 means none; the permission callbacks reset both to -1 when the
     * request ends.
     */
    private            int                  pendingRequestCode = -1;
    private            int                  pendingTrackIndex  = -1;
    /**
     * Play mode preference, read again in each onStart.
     */
    private            PlayMode             playMode = PlayMode.STREAM;
    private            int                  toolbarColor       = ~(1<<29);
    private            int                  toolbarTextColor   = ~(1<<29);
    /**
     * serviceBound follows the audio connection; serviceBindRequested is set when bindService is
     * called and lets onStop unbind a bind that is still pending.
     */
    private            boolean              serviceBound              = false;
    private            boolean              serviceBindRequested      = false;
    /**
     * Each of these flags gates one of context menu groups 1 to 3; while a flag is false, choosing
     * that item does nothing.
     */
    private            boolean              ringtoneAllowed           = false;
    private            boolean              notificationAllowed       = false;
    private            boolean              alarmAllowed              = false;
    /**
     * Gates both adding the share row item (group 4) and acting on it.
     */
    private            boolean              shareEnabled              = true;
    /**
     * Chooses between showing the toolbar share item always and removing it from the menu.
     */
    private            boolean              showShareAction           = true;
    /**
     * Next visibility the blink timer applies to the time text.
     */
    private            boolean              blinkVisible              = false;
    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private            int                  displayRotation           = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. Whichever of
     * refreshList and onServiceConnected first sees both list and service plays it and resets it
     * to -1.
     */
    private            int                  autoPlayTrack             = -1;

    // Views
    private            TextView             timeCurrentText;
    /**
     * View references are looked up lazily and dropped in onStop (and after playTrack for the
     * title), so they are found again in the current layout.
     */
    private            TextView             trackTitleText;
    private            SeekBar              seekBar;
    protected          LinearLayoutManager  layoutManager;
    protected          RecyclerView         recyclerView;

    // Toast
    private Toast toast = null;

    // Handlers
    private final Handler handler = new Handler();

    /**
     * Receives the AudioService. On connect it either adopts the service's list when it matches
     * the local one or hands the local one over, then syncs cache states and runs any pending
     * autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Get the service from the binder
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            // Set before the playlist work so that playTrack below sees the service as bound and
            // does not call bindService a second time.
            serviceBound = true;

            // Without a local list nothing is handed over here; PlaylistManagerReceiver syncs the
            // service when the list arrives.
            if (playlist != null && audioService != null)
            {
                // Get the service's playlist
                Playlist currentPlaylist = audioService.getPlaylist();

                // If there is a playlist
                if (currentPlaylist != null && currentPlaylist.size() != 0)
                {
                    // If the playlist is the same as the one on the service
                    if (playlist.isSameAs(currentPlaylist))
                    {
                        // Adopting the service's instance means both sides share one current index
                        // and player state, so list highlights follow what is playing.
                        playlist = currentPlaylist;

                        // The cache player type is the value this class sends with every play
                        // request and sets on the service every time it hands over a list.
                        audioService.playerType = AudioService.PLAYER_TYPE_CACHE;
                        // usesAudioCache returns true, so the service is told to use the cache.
                        audioService.setUseCache(usesAudioCache());

                        // The adapter is repointed so its rows read from the same instance the
                        // service updates.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(currentPlaylist);
                    }
                }
                // If there is no usable playlist in the service
                else
                {
                    // The service has no list or an empty one, so the local list becomes the one
                    // it plays from.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioService.PLAYER_TYPE_CACHE;
                    audioService.setUseCache(usesAudioCache());
                }

                // The playing item is now known, so cache states can be compared against it.
                startCacheSync();

                // If there is a valid track index in the component request
                if (autoPlayTrack >= 0)
                {
                    // Play the specified track
                    playTrack(autoPlayTrack);

                    // Cleared so refreshList does not start the same track again; autoPlayFirst is
                    // dropped too because an explicit track takes precedence.
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                // If general autoplay has been requested
                else if (autoPlayFirst)
                {
                    // Play the first track
                    playTrack(0);

                    // Cleared so the first track is started only once.
                    autoPlayFirst = false;
                }
            }

            // Reset options menu items
            supportInvalidateOptionsMenu();
        }

        // Only the flag is cleared; the audioService reference stays until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService, loads the cache indexes, gives the cache to the adapter and
     * starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Get the service from the binder
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

            // Cache bound
            cacheBound = true;

            // Load cache file
            audioCacheService.switchCache("audio_cache.dat");
            // The shared audio_cache.dat is switched in first and this screen's own file preloaded
            // after it; onStart repeats the same pair when the service is still bound.
            audioCacheService.preloadCache(FILENAME_CACHE);

            // Cache use is enabled only when the service is already playing this list.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
                audioService.setUseCache(true);

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            // With the cache the adapter can show each row's download state.
            if (adapter != null)
                adapter.setCache(audioCacheService);

            // CacheSyncTask skips all item work while audioCacheService is null, so a sync started
            // before this point changed nothing; this run does the reconciliation.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Dropping the cache from the adapter keeps rows from reading a service that has gone
            // away.
            cacheBound = false;
            audioCacheController = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
                adapter.setCache(null);
        }
    };

    // Timers
    @SuppressWarnings ("FieldCanBeLocal")
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        // Each tick applies blinkVisible and then flips it, so the time text alternates between
        // visible and invisible.
        @Override
        public final void run()
        {
            if (timeCurrentText != null)
            {
                timeCurrentText.setVisibility(blinkVisible? View.VISIBLE: View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and the time text, then reposts itself one
     * second later only while the service is playing, so the loop ends by itself when playback
     * stops or pauses.
     */
    private final Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            int position;

            if (audioService == null)
                return;

            if (seekBar != null)
            {
                position = audioService.getCurrentPosition();
                // A position of -1 gets the text 0:00; any other value goes through formatTime.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);

                return;
            }
        }
    };

    /**
     * Wraps the PLAY request in a service PendingIntent. PendingIntents are matched by intent
     * (extras aside) and request code, so callers pass a fresh IdGenerator value to keep each
     * track's request separate from earlier ones.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
    {
        Intent intent = createPlayIntent(context, playlist, trackIndex, title);

        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the PLAY request for AudioService: track index, the cache player type, playlist id and
     * manager prefix, an optional title, and a PendingIntent that starts the playlist manager's
     * load of FILENAME_PLAYLIST.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
    {
        // An explicit AudioService component is set, so the action string only tells the service
        // which request this is.
        Intent intent = new Intent("com.mivorio.dev459376.app973202.audio.action.PLAY", null, context, AudioService.class);

        intent.putExtra("com.mivorio.dev459376.app973202.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev459376.app973202.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_CACHE);

        // The playlist id is sent only when a list exists.
        if (playlist != null)
            intent.putExtra("com.mivorio.dev459376.app973202.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.mivorio.dev459376.app973202.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1580844041_99e7bb8072_PlaylistManager.getActionPrefix());

        // A null or empty title is left out rather than sent blank.
        if (title != null && !title.isEmpty())
            intent.putExtra("com.mivorio.dev459376.app973202.extra.TITLE", title);

        // The embedded load request names FILENAME_PLAYLIST, the same file onCreate loads and
        // onStop saves.
        Intent playlistLoadIntent = Podcast_1580844041_99e7bb8072_PlaylistManager.loadIntent(context, FILENAME_PLAYLIST);

        // A fresh request code keeps this PendingIntent separate from the one made for any earlier
        // play request.
        PendingIntent playlistLoadPendingIntent = PendingIntent.getService(context, IdGenerator.next(), playlistLoadIntent, 0);

        intent.putExtra("com.mivorio.dev459376.app973202.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);

        return intent;
    }

    /**
     * Builds the share text for one track: the title, a parenthesised part from album, artist and
     * formatted date when any of these is present, then the uri, all placed into
     * R.string.listening_to. For title Ep1, album Show and artist Ann the name is "Ep1 (Show, Ann)
     * uri". With artist and date but no album it is "Ep1 (Ann, date) uri", and with only a date it
     * is "Ep1 (date) uri", without a leading comma. An item with no title yields just its uri, and
     * a null item an empty name.
     */
    private String buildListeningText(AudioItem currentTrack)
    {
        String name = "";
        boolean hasAlbum  = false;
        boolean hasArtist = false;
        boolean hasYear   = false;

        // Start with the track name
        if (currentTrack != null)
        {
            if (currentTrack.title != null && currentTrack.title.length() > 0)
            {
                // Metadata is consulted only when there is a title, so the name is never empty
                // past this point and a space always separates it from the uri appended below.
                name = currentTrack.title;

                // If we have metadata
                hasAlbum  = currentTrack.album != null && currentTrack.album.length() > 0;
                hasArtist = currentTrack.artist != null && currentTrack.artist.length() > 0;
                hasYear   = currentTrack.date != null && currentTrack.date.length() > 0;

                // If we have any metadata
                if (hasAlbum || hasArtist || hasYear)
                {
                    String artist;
                    String album;
                    String year;
                    Date   date;

                    // Get the metadata
                    artist = currentTrack.artist;
                    album  = currentTrack.album;
                    year   = currentTrack.date;

                    // Start with the track name
                    name += " (";

                    // Append album name (if present)
                    if (hasAlbum)
                    {
                        name += album;

                        // Append artist name (if present)
                        if (hasArtist)
                            name += ", " + artist;

                        // Append year (if present)
                        if (hasYear)
                        {
                            // DateParser reads the stored date string and DateUtils formats it as
                            // a date with abbreviated names in the device locale.
                            date = DateParser.parse(year);
                            name += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    // No album - use just artist and year if present
                    else
                    {
                        // There may be no album and no artist - just year
                        if (!hasArtist)
                        {
                            // Append year (if present)
                            if (hasYear)
                            {
                                date = DateParser.parse(year);
                                // With no album and no artist the date directly follows the
                                // opening parenthesis, so no comma is added.
                                name += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        // There is an artist
                        else
                        {
                            // Without an album the artist opens the parentheses, and the date
                            // follows it after a comma.
                            name += artist;
                            // Append year (if present)
                            if (hasYear)
                            {
                                date = DateParser.parse(year);
                                name += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }

                    // Close parenthesis
                    name += ")";
                }

                // If there is a description
                if (name.length() > 0)
                    name += " ";

                // Append the uri
                name += currentTrack.uri;
            }
            else
            {
                // With no title the name is just the uri, or stays empty when that is missing too.
                String uri = currentTrack.uri;
                if (uri != null && uri.length() > 0)
                    name = currentTrack.uri;
            }
        }

        // Return the constructed text
        return getString(R.string.listening_to, name);
    }

    /**
     * Records the request as pending, then takes one of three paths. It shows a rationale dialog
     * if the user declined before, asks the system directly otherwise, or, when storage permission
     * is already granted, calls setAsSound at once and clears the pending request. requestCode 1,
     * 2 and 3 mean ringtone, notification and alarm, the same numbers as the context menu groups.
     */
    private void requestStoragePermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // If the permission has not been granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // If the user has previously denied the permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                                     new DialogInterface.OnClickListener()
                                     {
                                         @Override
                                         public final void onClick(DialogInterface dialog, int which)
                                         {
                                             switch (which)
                                             {
                                                 // Cancel, and any button other than OK, drops the
                                                 // pending request so a later answer cannot act on
                                                 // it.
                                                 case DialogInterface.BUTTON_NEGATIVE:
                                                     pendingRequestCode = -1;
                                                     pendingTrackIndex = -1;
                                                     break;

                                                 case DialogInterface.BUTTON_POSITIVE:
                                                     // The listener runs later, so it reads the stored
                                                     // pendingRequestCode; the answer arrives in
                                                     // onRequestPermissionsResult, which uses
                                                     // pendingTrackIndex.
                                                     ActivityCompat.requestPermissions(Podcast_1580844041_99e7bb8072.this,
                                                                                       new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                       pendingRequestCode);
                                                     break;

                                                 default:
                                                     pendingRequestCode = -1;
                                                     pendingTrackIndex = -1;
                                                     break;
                                             }
                                         }
                                     },
                                     new DialogInterface.OnCancelListener()
                                     {
                                         @Override
                                         public final void onCancel(DialogInterface dialog)
                                         {
                                             pendingRequestCode = -1;
                                             pendingTrackIndex = -1;
                                         }
                                     });
                return;
            }

            // No rationale is needed, so the system is asked directly; the pending values stay set
            // for onRequestPermissionsResult to consume and clear.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // We have storage permission
        switch (requestCode)
        {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            // Other codes do nothing but still clear the pending request.
            default:
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Called with the fetched metadata when a track info request finishes. Task state is cleared
     * at once so that a later cancel of the progress dialog finds nothing to cancel. The dialog
     * swap is posted to the handler so it runs on the main thread after the current callback
     * returns.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null) handler.post(new Runnable()
        {
            @Override public final void run()
            {
                // removeDialog discards the progress dialog, so the next request builds a new one.
                removeDialog(DIALOG_GETTING_TRACK_INFO);

                setTrackInfo(item, metadata);

                // A new item starts with its description scrolled to the top.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    /**
     * Applies a repeat mode to the service and the local list and stores its name under
     * REPEAT_MODE in the preferences file named below. The options menu passes null and gets no
     * toast. The repeat indicator passes a message, shown through one reused Toast whose text is
     * replaced, so quick taps do not queue several toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        // Share the current mode with the service
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        // Set the mode in the local playlist instance
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        // Open the application's preferences
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev459376.app973202.SoundBoardActivity", Context.MODE_PRIVATE);

        // If we got the preferences
        if (prefs != null)
        {
            // Get preferences editor
            SharedPreferences.Editor editor = prefs.edit();

            // If we got the preferences editor
            if (editor != null)
            {
                // Store the new mode in preferences
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously before returning.
                editor.commit();
            }
        }

        // If it is OK to do so
        if (toastMessage != null && toastMessage.length() > 0)
        {
            // If a toast message was specified
            if (toastMessage != null && toastMessage.length() > 0)
            {
                // Create a toast if necessary
                if (toast == null)
                    toast = Toast.makeText(Podcast_1580844041_99e7bb8072.this, "", Toast.LENGTH_SHORT);

                // If we have a toast
                if (toast != null)
                {
                    // Show the text
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * Fills the trackInfo fields for the dialog. With real metadata the title gets the current
     * song title after a blank line, and the shoutcast text lists online state, current and unique
     * listeners, peak, maximum and bitrate, one per line. metadata is compared by reference with
     * TrackMetadata.empty(), so only that instance, or null, counts as no metadata; then only the
     * item title and description are kept. Artist, album and year are always set empty, so
     * onPrepareDialog hides their sections.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        String shoutcastText;

        if (metadata != null && metadata != TrackMetadata.empty())
        {
            String lineSeparator = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0)
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            else
                trackInfoTitle = item.title;

            // A non-zero status selects the online text; zero selects offline.
            shoutcastText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                    getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + lineSeparator +
                    getString(R.string.metadata_peak_listeners,    Integer.valueOf(metadata.peakListeners)) + lineSeparator +
                    getString(R.string.metadata_max_listeners,     Integer.valueOf(metadata.maxListeners)) + lineSeparator +
                    getString(R.string.metadata_bitrate,           Integer.valueOf(metadata.bitrate));
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast    = shoutcastText;
        trackInfoArtist       = "";
        trackInfoAlbum        = "";
        trackInfoYear         = "";
        trackInfoDescription  = item.description;
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * the dialog any other way reaches cancelListener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * False without a cache service or a file name; otherwise true only when the path the cache
     * service gives for that name exists on disk.
     */
    private boolean cachedFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * False for null and for the stream that last returned no metadata, so that stream is shown
     * with empty metadata instead of being queried again.
     */
    private boolean isNewHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    private static String formatTime(int position)
    {
        return TimeFormat.formatPosition(position);
    }

    /**
     * Stores the pending request and asks the user to grant write-settings access. OK opens the
     * system screen for this package; onActivityResult then moves on to requestStoragePermission
     * if access was granted, or clears the pending request if not. Cancel or dismissing the dialog
     * clears it at once.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                             new DialogInterface.OnClickListener()
                             {
                                 @Override
                                 public final void onClick(DialogInterface dialog, int which)
                                 {
                                     switch (which)
                                     {
                                         case DialogInterface.BUTTON_NEGATIVE:
                                             pendingRequestCode = -1;
                                             pendingTrackIndex = -1;
                                             break;

                                         case DialogInterface.BUTTON_POSITIVE:
                                             Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                             intent.setData(Uri.parse("package:com.mivorio.dev459376.app973202"));
                                             // The result comes back to onActivityResult under
                                             // RESULT_MANAGE_WRITE_SETTINGS.
                                             startActivityForResult(intent, RESULT_MANAGE_WRITE_SETTINGS);
                                             break;

                                         default:
                                             pendingRequestCode = -1;
                                             pendingTrackIndex = -1;
                                             break;
                                     }
                                 }
                             },
                             new DialogInterface.OnCancelListener()
                             {
                                 @Override
                                 public final void onCancel(DialogInterface dialog)
                                 {
                                     pendingRequestCode = -1;
                                     pendingTrackIndex = -1;
                                 }
                             });
    }

    /**
     * Hands a newly loaded or expanded list to the audio service while keeping its place. If the
     * service holds a list that differs from the local one, the new list is accepted only when the
     * service's list isSameAs it, and its current index is then moved to the item the service is
     * playing. For example, if the service plays the item it holds at index 3 and that item sits
     * at index 4 in the new list, the search finds 4 and sets it as current. If the service's list
     * is a different list, the method returns and the service keeps it.
     */
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            // Get the service's playlist
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                Playlist current = playlist;
                boolean sameAsService = true;

                // Compare the current playlist with the service's playlist field by field
                if (current != servicePlaylist)
                {
                    if (current != null)
                    {
                        if (!ObjectUtils.areEqual(servicePlaylist.sourceType, current.sourceType)
                                || !ObjectUtils.areEqual(servicePlaylist.id, current.id)
                                || !ObjectUtils.areEqual(servicePlaylist.title, current.title)
                                || !ObjectUtils.areEqual(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.areEqual(servicePlaylist.source, current.source)
                                || !ObjectUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.areEqual(servicePlaylist.extras, current.extras)
                                || !ObjectUtils.areEqual(servicePlaylist.items, current.items)
                                || !ObjectUtils.areEqual(servicePlaylist.detailClassName, current.detailClassName))
                        {
                            sameAsService = false;
                        }
                    }
                    else
                    {
                        sameAsService = false;
                    }
                }

                if (!sameAsService)
                {
                    // A service playing another list keeps it; nothing is handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();

                    // If the service's current track is not the one it is playing
                    if (index == -1 || !servicePlaylist.getItem(index).isSameAs(audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            index = -1;

                            // Look for the playing item in the new playlist
                            if (newPlaylist.items != null)
                            {
                                int size = newPlaylist.items.size();

                                for (int i = 0; i < size; i++)
                                {
                                    // Exact item equality is tried first; the uri match below is
                                    // the fallback when the item's other fields changed.
                                    if (currentItem.equals(newPlaylist.items.get(i)))
                                    {
                                        index = i;
                                        break;
                                    }
                                }
                            }

                            if (index == -1)
                                index = newPlaylist.indexOf(currentItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // -1 is not a valid index, so a list in which the playing item was not found
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The new list carries the service's player state, so rows show the right play or
                // pause state; this is reached only when the service had a list.
                newPlaylist.playerState = audioService.playerState;
            }

            // Also reached when the service had no list at all, which makes the new list the one
            // it plays from.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AudioService.PLAYER_TYPE_CACHE;
        }
    }

    /**
     * Shows status or error text in the track title view and keeps it in statusText so
     * onSaveInstanceState can save it.
     */
    private void setTrackTitle(String title)
    {
        int titleResId = R.id.track_title;

        statusText = title;
        if (trackTitleText == null)
            trackTitleText = (TextView) Podcast_1580844041_99e7bb8072.this.findViewById(titleResId);

        if (trackTitleText != null)
            trackTitleText.setText(title);
    }

    /**
     * Plays one row: marks it current, pushes the list to the service and sends PLAY with the
     * index, plus SEEK_TO when the cache holds a saved position for the item. The item is taken
     * from the adapter, so nothing plays before refreshList has created one or for an index the
     * adapter has no item for. If the service is not bound yet, the same intent is used to bind.
     */
    private void playTrack(int trackIndex)
    {
        // Note the track being played
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null? (AudioItem) adapter.getItem(trackIndex): null;

        if (audioItem != null && audioService != null)
        {
            // Set up the playlist
            audioService.setPlaylist(playlist);

            // Use the cache player type
            audioService.playerType = AudioService.PLAYER_TYPE_CACHE;

            audioService.setUseCache(true);

            // Create the PLAY intent
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev459376.app973202.extra.TRACK_INDEX", trackIndex);

            if (audioCacheService != null)
            {
                int playbackPosition = audioCacheService.getProgress(audioItem.uri);

                // A negative value is not sent, so the service gets no seek position; after the
                // rewind action stores 0, SEEK_TO 0 is sent.
                if (playbackPosition >= 0)
                    intent.putExtra("com.mivorio.dev459376.app973202.extra.SEEK_TO", playbackPosition);
            }

            // Send the intent
            startService(intent);

            // Dropped so that setTrackTitle looks the view up again.
            trackTitleText = null;

            // startService runs first so the service receives the PLAY request; binding afterwards
            // lets onServiceConnected set up the connection fields.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks run in this order: storage mounted, playlist present, valid index, not a live stream,
     * and a phone radio when the type is ringtone. Each failure shows its own toast. On success the
     * work is handed to SetRingtoneService, which reports back by broadcast.
     */
    private void setAsSound(int trackIndex, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(trackIndex))
                    audioItem = playlist.getItem(trackIndex);
                if (audioItem != null)
                {
                    // If it's a live stream
                    if (audioItem.type.isLiveStream())
                    {
                        // A live stream is refused with a toast naming the sound type, and nothing
                        // is started.
                        Toast.makeText(Podcast_1580844041_99e7bb8072.this,
                                       getString(R.string.unable_to_set_live_stream, getSoundName(ringtoneType)),
                                       Toast.LENGTH_LONG
                                      ).show();

                        // Stop processing
                        return;
                    }

                    // If the user wants to set as ringtone
                    if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(Podcast_1580844041_99e7bb8072.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                        // Stop processing
                        return;
                    }

                    // Hand the audio item to the ringtone service
                    Intent service = new Intent(Podcast_1580844041_99e7bb8072.this, SetRingtoneService.class);
                    // The service receives the item, the list's folder and the RingtoneManager
                    // type, and its result broadcasts reach SetRingtoneReceiver.
                    service.putExtra("com.mivorio.dev459376.app973202.SetRingtoneService.AUDIO_ITEM", audioItem);
                    service.putExtra("com.mivorio.dev459376.app973202.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    service.putExtra("com.mivorio.dev459376.app973202.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(service);
                }
                else
                {
                    Toast.makeText(Podcast_1580844041_99e7bb8072.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Podcast_1580844041_99e7bb8072.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String toastTextPrefix = getSoundName(ringtoneType);

            String toastText = getString(R.string.unable_to_set_no_external_storage, toastTextPrefix);

            Toast.makeText(Podcast_1580844041_99e7bb8072.this, toastText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Constant true, passed to setUseCache when the service's list is adopted or replaced on
     * connect.
     */
    private static boolean usesAudioCache()
    {
        return true;
    }

    /**
     * Repeat mode applied to each list the playlist manager reports as loaded or expanded.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps a RingtoneManager type to the label used in toasts. Any other type throws
     * IllegalArgumentException; the callers in this class pass only the ringtone, notification or
     * alarm type.
     */
    private String getSoundName(int ringtoneType)
    {
        int resId;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException(String.format("Invalid type: %d", ringtoneType));
        }

        return getString(resId);
    }

    /**
     * Asks the playlist manager to rebuild the list from four resource arrays (files, titles,
     * descriptions, track types) and to save it to FILENAME_PLAYLIST afterwards. The empty manual
     * list registered first carries the id, shuffle and repeat settings and the detail class;
     * onCreate uses the same id when it builds the list directly. The result arrives as
     * PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which stops the refresh progress
     * started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev459376.app973202.Podcast_1580844041_99e7bb8072.PlaylistManager.action.EXPAND",
                                   null, getApplicationContext(), Podcast_1580844041_99e7bb8072_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast_1580844041_99e7bb8072/podcast_playlist_0";
        builder.sourceType = Playlist.SourceType.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailClassName = "com.mivorio.dev459376.app973202.Podcast_1580844041_99e7bb8072_Episode";
        // The list is handed over through the manager's static current playlist, which is set
        // before the EXPAND request is sent.
        Podcast_1580844041_99e7bb8072_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev459376.app973202.PlaylistManager.extra.FILES_RES_ID",        R.array.Podcast_1580844041_99e7bb8072_track_files);
        intent.putExtra("com.mivorio.dev459376.app973202.PlaylistManager.extra.TITLES_RES_ID",       R.array.Podcast_1580844041_99e7bb8072_track_titles);
        intent.putExtra("com.mivorio.dev459376.app973202.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1580844041_99e7bb8072_track_descriptions);
        intent.putExtra("com.mivorio.dev459376.app973202.PlaylistManager.extra.TRACK_TYPES_RES_ID",  R.array.Podcast_1580844041_99e7bb8072_track_types);
        intent.putExtra("com.mivorio.dev459376.app973202.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        // The PLAYLIST_EXPANDED handler, unlike the PLAYLIST_LOADED one, sends no SAVE request;
        // saving is asked for here.
        intent.putExtra("com.mivorio.dev459376.app973202.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * Shows the current list. The first call creates the adapter with this activity as both row
     * listeners, and later calls give the existing adapter the new list and the cache. The saved
     * scroll position is reapplied, then any pending autoplay runs when both list and service
     * exist; if either is missing, the requests stay set for onServiceConnected.
     */
    private void refreshList()
    {
        // If we don't have a list
        if (recyclerView == null)
            return;

        // If there is no adapter
        if (recyclerView.getAdapter() == null)
        {
            // Create and connect adapter to list
            recyclerView.setAdapter(new PlaylistAdapter(Podcast_1580844041_99e7bb8072.this,
                                                        Podcast_1580844041_99e7bb8072.this,
                                                        Podcast_1580844041_99e7bb8072.this,
                                                        playlist, audioCacheService));
        }
        // If there is already an adapter
        else
        {
            PlaylistAdapter adapter;

            // Get the list's adapter
            adapter = (PlaylistAdapter) recyclerView.getAdapter();

            // If we got the adapter
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);

                if (audioCacheService != null)
                    adapter.setCache(audioCacheService);
            }
        }

        restoreScrollPosition();

        // If there is a playlist
        if (playlist != null && audioService != null)
        {
            // If there is a valid track index in the component request
            if (autoPlayTrack >= 0)
            {
                // A requested track starts only when the service is stopped, or paused on another
                // list; a service paused on this list is left alone, for example when returning to
                // the screen after pausing. The request is cleared either way.
                boolean listIsPlaying = playlist.isSameAs(audioService.getPlaylist());

                // If the service is stopped or if the service is paused but hasn't got this playlist
                if (audioService.isStopped() ||
                    audioService.isPaused() && !listIsPlaying)
                {
                    // Play the specified track
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            // If general autoplay has been requested
            else
            {
                // With no pending request there is nothing more to do.
                if (!autoPlayFirst)
                    return;

                boolean listIsPlaying = playlist.isSameAs(audioService.getPlaylist());

                // If the service is stopped or if the service is paused but hasn't got this playlist
                if (audioService.isStopped() ||
                    audioService.isPaused() && !listIsPlaying)
                {
                    // Play the first track
                    playTrack(0);
                }
            }

            // Cleared whether or not anything was started.
            autoPlayFirst = false;
        }
    }

    /**
     * Returns SEQUENTIAL, the value the local starts with; the result goes into newly built lists
     * and into each list the playlist manager reports.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null)
        {
            if      (playlist     != null) shuffleMode = playlist.shuffleMode;
            else if (audioService != null) shuffleMode = audioService.getShuffleMode();
            else                           shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the row index savePlaybackState stored under listIndex in this screen's private
     * preferences, or to row 0 when none was stored.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);

        if (sharedPreferences != null)
        {
            int listIndex = sharedPreferences.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Finds time_current on first use; a missing view leaves the text unset.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentText == null)
            timeCurrentText = (TextView) findViewById(R.id.time_current);

        if (timeCurrentText != null)
            timeCurrentText.setText(text);
    }

    /**
     * Stores the first fully visible row plus the list's player state and current index. When no
     * row is fully visible, findFirstCompletelyVisibleItemPosition returns NO_POSITION and 0 is
     * stored instead. getPreferences is private to this activity, a different file from the one
     * setRepeatMode writes.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleItemPosition == RecyclerView.NO_POSITION)
                firstVisibleItemPosition = 0;

            // Write current list index and audio state to shared prefs
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);

            if (sharedPreferences != null)
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();

                if (editor != null)
                {
                    // listIndex is read back by restoreScrollPosition; the other two keys record
                    // the list's playback place.
                    String KEY_LIST_INDEX   = "listIndex";
                    String KEY_PLAYER_STATE = "playerState";
                    String KEY_CURRENT_TRACK = "currentTrack";

                    editor.putInt(KEY_LIST_INDEX, firstVisibleItemPosition);

                    // If there is a playlist
                    if (playlist != null)
                    {
                        // Save the player state
                        editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());

                        // Save the current track
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service holds this same list; the transport buttons and
     * AudioServiceReceiver use it to decide whether the service's events concern this screen.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null &&
               playlist     != null &&
               playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Runtime write-settings access exists only from Android M (API 23); on earlier versions true
     * is returned.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);

        return canWrite;
    }

    /**
     * Starts a new reconciliation on each call. AsyncTask.execute runs tasks one after another on
     * its default serial executor, so overlapping requests queue; only the latest is kept for
     * onStop to cancel.
     */
    private void startCacheSync()
    {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null)
            cacheSyncTask.execute(new Void[0]);
    }

    /**
     * True when there is a phone radio, and also when no TelephonyManager is available, so the
     * ringtone is not refused in that case.
     */
    private boolean hasCellularPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the plain mounted state counts; read-only storage is treated as unavailable here,
     * unlike in CacheSyncTask.
     */
    private static boolean isExternalStorageMounted()
    {
        boolean mounted = false;
        final String EXTERNAL_STORAGE_STATE_MOUNTED = "mounted";

        // If external storage is mounted
        if (EXTERNAL_STORAGE_STATE_MOUNTED.equals(Environment.getExternalStorageState()))
            return true;

        return mounted;
    }

    /**
     * Expands the refresh item's action view as a busy indicator; if the menu is not built yet the
     * request is remembered and onCreateOptionsMenu starts it.
     */
    private void startRefreshProgress()
    {
        boolean doStartProgressWhenActionReady = false;

        if (refreshMenuItem != null)
            MenuItemCompat.expandActionView(refreshMenuItem);
        else
            doStartProgressWhenActionReady = true;

        startProgressWhenActionReady = doStartProgressWhenActionReady;
    }

    /**
     * Collapses the indicator and drops any remembered request.
     */
    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenActionReady = false;
    }

    /**
     * Publishes the current list through the manager's static slot, then asks the manager service
     * to write it to FILENAME_PLAYLIST.
     */
    private void savePlaylistState()
    {
        Intent intent = new Intent("com.mivorio.dev459376.app973202.Podcast_1580844041_99e7bb8072.PlaylistManager.action.SAVE",
                                   null, this, Podcast_1580844041_99e7bb8072_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev459376.app973202.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);

        Podcast_1580844041_99e7bb8072_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Opens the episode screen for a tapped row. CLEAR_TOP brings an existing episode screen
     * forward instead of stacking another, the list travels through the manager's static current
     * playlist, and the launch is handed to AdLoader.runAfterAd.
     */
    @Override
    public final void onItemClick(int index)
    {
        // Validate the index
        if (index < 0)
            return;

        // Create intent to view track
        Intent intent = new Intent(this, Podcast_1580844041_99e7bb8072_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);

        Podcast_1580844041_99e7bb8072_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.runAfterAd(this, new AdIntentLauncher(this, intent));
    }

    /**
     * Builds a row's context menu. Each item's id is the track index and its group names the
     * action: 4 share, 11 download and play, 12 download, 13 cancel download, 14 stream, 15 play,
     * 16 pause, 17 stop, 18 rewind, 19 delete. Remote items not yet downloaded get the download
     * and stream set, and other items get the play set. Without the cache service only the share
     * item is offered.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
    {
        // If the index is legal
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            // A valid index can still return a null item, which gets the generic menu title.
            AudioItem audioItem = playlist.getItem(trackIndex);

            // If we got the audio item
            if (audioItem != null)
                // Set the menu's title
                menu.setHeaderTitle(audioItem.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // If we have the cache service
            if (audioCacheService != null)
            {
                // Current means the service holds this list and this row is its current track;
                // pause, stop and rewind from the live position need that.
                boolean isCurrentObject = true;

                // If the item can be downloaded and isn't yet
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocal() && !audioCacheService.isDownloaded(audioItem.uri))
                {
                    // If we are allowed to download audio items
                    if (downloadMenuEnabled)
                    {
                        // Download is offered only when the item is not queued, downloading,
                        // downloaded or playing; a null state counts as downloadable.
                        CacheItem.CacheState cacheState = audioCacheService != null ? audioCacheService.getStatus(audioItem.uri) : null;

                        boolean canDownload = audioCacheService != null
                                && cacheState != CacheItem.CacheState.QUEUED
                                && cacheState != CacheItem.CacheState.DOWNLOADING
                                && cacheState != CacheItem.CacheState.DOWNLOADED
                                && cacheState != CacheItem.CacheState.PLAYING;

                        // If it's OK to download the file
                        if (canDownload)
                        {
                            // If the item is not streaming
                            if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING)
                                menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);

                            // Plain download is offered in every downloadable state, while
                            // download-and-play above is left out while the item streams.
                            menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // If the item is being downloaded
                    if (audioCacheService != null && audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING)
                        menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);

                    // If the item is not already being streamed
                    CacheItem.CacheState streamState = audioCacheService != null ? audioCacheService.getStatus(audioItem.uri) : null;

                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = audioCacheService != null
                            && streamState != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;

                    if (canStream)
                        menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);

                    if (!(audioService != null && playlist.isSameAs(audioService.getPlaylist())) || !playlist.isCurrent(trackIndex))
                        isCurrentObject = false;

                    if (isCurrentObject && audioService.isPlaying())
                        menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);

                    // Stop needs the service playing or paused on this row, and rewind is added
                    // when its position is past 0. For any other row, rewind appears only when the
                    // cache holds a saved position above 0.
                    if (isCurrentObject && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);

                        // If we have a track seek position
                        if (audioService != null && audioService.getCurrentPosition() > 0)
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                    // If the item has a saved position
                    else if (audioCacheService.getProgress(audioItem.uri) > 0)
                    {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    if (!(audioService != null && playlist.isSameAs(audioService.getPlaylist())) || !playlist.isCurrent(trackIndex))
                        isCurrentObject = false;

                    // This branch reads the state from the list, which is the service's own
                    // instance when the two were merged on connect.
                    AudioService.PlayerState state = playlist.playerState;

                    // If we're not playing this object, show the play item
                    if (!isCurrentObject || state != AudioService.PlayerState.Playing)
                        menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);

                    // If it is the current object
                    if (isCurrentObject)
                    {
                        // If we're playing or preparing to play, show the pause item
                        if (state == AudioService.PlayerState.Playing ||
                                state == AudioService.PlayerState.Preparing)
                            menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);

                        // If we are not stopped, show the stop item
                        if (state != AudioService.PlayerState.Stopped)
                            menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);

                        // If we have a track seek position
                        if (audioService != null && audioService.getCurrentPosition() > 0)
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                    // If the item has a saved position
                    else if (audioCacheService.getProgress(audioItem.uri) > 0)
                    {
                        // A non-current row can still be rewound when the cache kept a position
                        // for it.
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }

                    // If the item has been downloaded
                    if (audioItem != null && audioCacheService.isDownloaded(audioItem.uri))
                        menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                }
            }

            // If we're allowed to share
            if (shareEnabled)
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast_1580844041_99e7bb8072_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability of the parent is decided by the shared ParentChecker for the material
        // style.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Continues the set-as-sound chain after the write-settings screen. With access now granted
     * and a request pending, storage permission is requested next; without access the pending
     * request is dropped. Every result is also passed on to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            case RESULT_MANAGE_WRITE_SETTINGS:
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    {
                        requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators. Play hands the list to
     * the service and plays its current index, or 0 without a list. Previous and next go through
     * the service only while it holds this list; otherwise they move the list's own current index
     * and redraw.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = AudioService.PLAYER_TYPE_CACHE;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no list, track 0 is requested.
                intent.putExtra("com.mivorio.dev459376.app973202.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev459376.app973202.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_CACHE);
                startService(intent);

            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            // If the service is playing our list, let it move back
            if (isPlayingPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }

            if (playlist != null)
            {
                // Without the service on this list only the local index moves; no audio starts.
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            // If the service is playing our list, let it move forward
            if (isPlayingPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }

            if (playlist != null)
            {
                playlist.next(Playlist.AdvanceType.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
                return;
            }

            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            getString(R.string.audio_shuffle_is_off);
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF with a toast for each step; with
            // no list the cycle starts from OFF.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /** Handle item selection */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Dispatches a row's context menu choice: the item id is the track index and the group id
        // the action. Group 6 asks for track info, while an id of -1 and unknown groups go to the
        // base class.
        int     index;

        index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        if (groupId != 6)
        {
            Intent intent = null;

            switch (groupId)
            {
                // Set as ringtone item
                case 1:
                    // Ringtone, notification and alarm follow one chain: write-settings access
                    // first (requestSettingsPermission if it is missing), then storage permission,
                    // then setAsSound with the same code 1, 2 or 3.
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                            requestStoragePermission(1, index);
                        else
                            requestSettingsPermission(1, index);
                    }
                    break;

                // Set as notification
                case 2:
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                            requestStoragePermission(2, index);
                        else
                            requestSettingsPermission(2, index);
                    }
                    break;

                // Set as alarm tone item
                case 3:
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                            requestStoragePermission(3, index);
                        else
                            requestSettingsPermission(3, index);
                    }
                    break;

                // Share item
                case 4:
                {
                    // If sharing is enabled
                    if (shareEnabled)
                    {
                        // If we have a playlist
                        if (playlist != null)
                        {
                            // Get the selected track
                            AudioItem audioItem = playlist.getItem(index);

                            // If we got the selected item
                            if (audioItem != null)
                            {
                                // Build listening text
                                String text = buildListeningText(audioItem);

                                // If there was no text, use the app label
                                String message = text.length() == 0
                                        ? getString(R.string.listening_to, AppLabel.getLabel(this, activityCode))
                                        : text;

                                // Create send intent
                                intent = new Intent(Intent.ACTION_SEND);
                                // The text sent is the built listening text, or the app label
                                // version when that text is empty.
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            // If we couldn't get the track
                            else
                                Toast.makeText(Podcast_1580844041_99e7bb8072.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        // If we don't have the playlist
                        else
                            Toast.makeText(Podcast_1580844041_99e7bb8072.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        // If we have an intent to share with
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                }

                // Download and play
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                        {
                            // A fresh request code keeps this track's play PendingIntent separate
                            // from those made for earlier downloads.
                            int requestCode = IdGenerator.next();
                            PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, index, audioItem.title, requestCode);

                            if (pendingIntent != null)
                            {
                                // If we have the caching service
                                if (audioCacheService != null)
                                {
                                    // With the cache service bound the download is started
                                    // directly; otherwise a DOWNLOAD intent with autoplay set and
                                    // the same PendingIntent starts the service.
                                    audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    // Otherwise initiate the download
                                    intent = new Intent("com.mivorio.dev459376.app973202.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev459376.app973202.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev459376.app973202.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev459376.app973202.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                            }
                            else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                // Download
                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                        {
                            // If we have the caching service
                            if (audioCacheService != null)
                            {
                                // Plain download; the intent fallback below sends AUTOPLAY false
                                // and attaches no play request.
                                audioCacheService.downloadAndAutoplay(audioItem.uri, false);
                            }
                            else
                            {
                                // Otherwise download it
                                intent = new Intent("com.mivorio.dev459376.app973202.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev459376.app973202.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev459376.app973202.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Cancel download
                case 13:
                {
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                }

                // If the stream or play item was selected
                case 14:
                // Stream and play differ only in when the menu offers them; both go through
                // playTrack.
                case 15:
                {
                    playTrack(index);

                    break;
                }

                // If the pause item was selected
                case 16:
                {
                    // If we have audio service & playlist & it is the item playing
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index))
                    {
                        // Pause and stop act only on the row the service is currently playing from
                        // this list; for any other row the choice does nothing.
                        audioService.playerType = AudioService.PLAYER_TYPE_CACHE;
                        audioService.setUseCache(true);

                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }

                // If the stop item was selected
                case 17:
                {
                    // If we have audio service & playlist & it is the item playing
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index))
                    {
                        audioService.playerType = AudioService.PLAYER_TYPE_CACHE;
                        audioService.setUseCache(true);

                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }

                // If the rewind item was selected
                case 18:
                {
                    // Rewind on the current row seeks the service to 0 and clears the saved
                    // position. On any other row only the saved position is set to 0, which
                    // playTrack later sends as SEEK_TO 0. The list is redrawn only when something
                    // was done.
                    if (audioService != null && playlist != null)
                    {
                        boolean handled = false;

                        // If the selected item is the one playing
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index))
                        {
                            audioService.playerType = AudioService.PLAYER_TYPE_CACHE;
                            audioService.setUseCache(true);

                            // Rewind it
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(index), 0);

                            handled = true;
                        }
                        // If the selected track is not current
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            handled = true;
                        }

                        // If we handled the operation
                        if (handled)
                        {
                            // Update the list
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                // Delete the downloaded file
                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null)
                        {
                            // If we have the cache service
                            if (audioCacheService != null)
                            {
                                // Deletion goes through the bound service when there is one, else
                                // through a DELETE intent; the DELETED broadcast then shows a
                                // toast for tracks of this list.
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else
                            {
                                intent = new Intent("com.mivorio.dev459376.app973202.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev459376.app973202.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }
        }
        // Get track info
        else
        {
            // If there's a playlist
            if (playlist != null)
            {
                // Get the selected track
                AudioItem audioItem = playlist.getItem(index);

                // If the track was retrieved
                if (audioItem != null)
                {
                    // Show the track info
                    gettingTrackInfo = audioItem;
                    // onPrepareDialog starts the metadata fetch for gettingTrackInfo when this
                    // progress dialog is shown.
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
        }

        // Item was handled
        return true;
    }

    /**
     * Sets up the list, restores dialog and refresh state from the Bundle, reads an autoplay track
     * from the launching intent and starts getting the playlist: from the playlist manager when
     * the list is expandable, or built directly otherwise.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Perform base activity creation
        super.onCreate(savedInstanceState);

        // Get the broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1580844041_99e7bb8072_activity_title);

        // Get the list we're using
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that item changes do not change its own size, so it
        // can skip relayouts of itself.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (activityCode == -1)
            activityCode = AppLabel.getLabelId(this);

        boolean restoringTrackInfo;

        if (savedInstanceState != null)
        {
            // restoringTrackInfo becomes true when a dialog was showing or a fetch was in
            // progress; either case keeps the load's maximum age at 0 below.
            restoringTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (gettingTrackInfo != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);

            // A restored status text is shown again at once.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenActionReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction            = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable           = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        else
        {
            restoringTrackInfo = false;
        }

        // Get our intent
        Intent intent = getIntent();

        // If there is an intent
        if (intent != null)
        {
            // Get the track index - if the intent has no track index, the value returned is -1
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // At creation only the AutoPlayTrack extra requests automatic playback.
        autoPlayFirst = false;

        // When the manager is already loading or expanding no new request is made; its pending
        // result drives the screen.
        if (!Podcast_1580844041_99e7bb8072_PlaylistManager.isLoadingOrExpanding(Podcast_1580844041_99e7bb8072.this))
        {
            playlistExpandable = Playlist.isExpandable(Podcast_1580844041_99e7bb8072.this);

            // If the playlist is expandable
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // maxAge becomes one day, 24*60*60*1000 = 86,400,000 ms, unless a track info
                // dialog is showing or being restored, in which case it stays 0.
                long maxAge = 0;

                if (!showingTrackInfo && !restoringTrackInfo)
                    maxAge = 24 * 60 * 60 * 1000;   // One day

                // Try to load it
                Intent loadIntent = new Intent("com.mivorio.dev459376.app973202.Podcast_1580844041_99e7bb8072.PlaylistManager.action.LOAD",
                                               null, this, Podcast_1580844041_99e7bb8072_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev459376.app973202.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
                loadIntent.putExtra("com.mivorio.dev459376.app973202.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            }
            // If the playlist is NOT expandable
            else
            {
                // Non-expandable lists are built here with the same id as in expandPlaylist and
                // shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Podcast_1580844041_99e7bb8072.this);
                builder.id = "Podcast_1580844041_99e7bb8072/podcast_playlist_0";

                Playlist.PlaylistBuilder contextBuilder = builder.withContext(this);
                contextBuilder.sourceType = Playlist.SourceType.MANUAL;
                contextBuilder.shuffleMode = getShuffleMode();
                contextBuilder.repeatMode = Playlist.RepeatMode.OFF;
                contextBuilder.detailClassName = "com.mivorio.dev459376.app973202.Podcast_1580844041_99e7bb8072_Episode";

                playlist = contextBuilder.build();
                refreshList();
            }
        }
        else
        {
            // On a fresh start while the manager is busy the flags are computed here; after
            // recreation the restored values are kept.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(Podcast_1580844041_99e7bb8072.this);

            // If the service is already expanding
            if (Podcast_1580844041_99e7bb8072_PlaylistManager.isExpanding(Podcast_1580844041_99e7bb8072.this))
                startRefreshProgress();
        }

        // Set up volume controls to control multimedia
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdLoader.load();

        Display currentDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // Rotation at creation is recorded in displayRotation.
        if (currentDisplay != null)
            displayRotation = currentDisplay.getRotation();
    }

    /**
     * Builds the two managed dialogs once; their contents are filled in onPrepareDialog each time
     * they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(Podcast_1580844041_99e7bb8072.this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle(R.string.track_info_dialog_title);
                dialogBuilder.setView(trackInfoView);
                dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Both OK and cancel clear showingTrackInfo, so a recreated activity does
                        // not bring the dialog back.
                        Podcast_1580844041_99e7bb8072.this.showingTrackInfo = false;
                    }
                });
                dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Podcast_1580844041_99e7bb8072.this.showingTrackInfo = false;
                    }
                });
                dialog = dialogBuilder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling while a fetch runs cancels the task and clears its state;
                        // removeDialog then discards the dialog so a fresh one is built next time.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        // Return the created dialog
        return dialog;
    }

    /**
     * Inflates the list menu, then keeps or removes the share and refresh items. The refresh item
     * is remembered only when it is kept, and any progress request made before it existed starts
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenActionReady)
                startRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);
        AdLoader.load();
    }

    /**
     * Cancels any metadata fetch so its result is not shown on a destroyed activity, and drops the
     * service reference; unbinding is done in onStop.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;

        audioService  = null;

        // Base class has work to do
        super.onDestroy();
    }

    /** Handle item selection */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handles the options menu. Go to current track opens the episode screen for the list's
        // current index only while the service holds this list; otherwise a toast says there is
        // none. Refresh stores the scroll position and state before expandPlaylist replaces the
        // list, and the repeat items set the mode without a toast.
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                handled = true;

                // If there is a playlist
                if (playlist != null && audioService != null)
                {
                    // The index is read from the local list, which is the service's instance when
                    // they were merged on connect.
                    boolean listIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                    int track = playlist.getCurrentIndex();

                    // If the playlist is playing
                    if (listIsPlaying && track != -1)
                    {
                        Intent intent = new Intent(Podcast_1580844041_99e7bb8072.this, Podcast_1580844041_99e7bb8072_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", track);

                        Podcast_1580844041_99e7bb8072_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        break;
                    }
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.preferences:
            {
                // Create an intent to launch the preferences activity
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.refresh:
            {
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.share:
            {
                // Share text comes from the service when it has a track: its now playing text
                // (unless it is the no_track placeholder) followed by the item uri. Without that,
                // the list's current item is described, and an empty result falls back to the app
                // label.
                String message = "";

                // If there is an audio service and it has a track
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    // Get the name of the service's current track
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, trackTitle);

                    // Get the current track from the service
                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null)
                    {
                        if (message.length() > 0)
                            message += " ";
                        message += audioItem.uri;
                    }
                }
                // If there is a playlist and it has a current track
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Build a "playing" text
                    message = buildListeningText(playlist.getCurrentItem());
                }

                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to, AppLabel.getLabel(this, activityCode));
                }

                // Create send intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(shareIntent);
                handled = true;

                break;
            }

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            default:
                break;
        }

        // Items not handled here go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves scroll position and player state each time the screen leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Fills the track info dialog from the trackInfo fields, or starts the metadata fetch when the
     * progress dialog is shown. Each info section is a heading, a line and a text view, shown
     * together when its text is non-empty and all hidden otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // The dialog is filled only while showingTrackInfo is set.
            if (showingTrackInfo && trackInfoView != null)
            {
                int viewId;
                TextView textView;

                viewId = R.id.title_text;
                textView = (TextView) trackInfoView.findViewById(viewId);
                if (textView != null)
                {
                    // A null or empty title is shown as the no-title text rather than left blank.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textView.setText(trackInfoTitle);
                    else
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                viewId = R.id.artist_heading;
                View artistHeading = trackInfoView.findViewById(viewId);

                viewId = R.id.artist_line;
                View artistLine = trackInfoView.findViewById(viewId);

                viewId = R.id.artist_text;
                TextView artistText = (TextView) trackInfoView.findViewById(viewId);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                viewId = R.id.album_heading;
                View albumHeading = trackInfoView.findViewById(viewId);

                viewId = R.id.album_line;
                View albumLine = trackInfoView.findViewById(viewId);

                viewId = R.id.album_text;
                TextView albumText = (TextView) trackInfoView.findViewById(viewId);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                viewId = R.id.year_heading;
                View yearHeading = trackInfoView.findViewById(viewId);

                viewId = R.id.year_line;
                View yearLine = trackInfoView.findViewById(viewId);

                viewId = R.id.year_text;
                TextView yearText = (TextView) trackInfoView.findViewById(viewId);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                // Deal with shoutcast info
                viewId = R.id.shoutcast_heading;
                View shoutcastHeading = trackInfoView.findViewById(viewId);

                viewId = R.id.shoutcast_line;
                View shoutcastLine = trackInfoView.findViewById(viewId);

                viewId = R.id.shoutcast_text;
                TextView shoutcastText = (TextView) trackInfoView.findViewById(viewId);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                // Deal with description
                viewId = R.id.description_heading;
                View descriptionHeading = trackInfoView.findViewById(viewId);

                viewId = R.id.description_line;
                View descriptionLine = trackInfoView.findViewById(viewId);

                viewId = R.id.description_text;
                TextView descriptionText = (TextView) trackInfoView.findViewById(viewId);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        viewId = R.id.scrollview;
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(viewId);

                        // The scroll is posted so it runs after the description text has been laid
                        // out; an earlier scrollTo would be clamped to the old content height.
                        if (scrollView != null)
                        {
                            // Restore the saved scroll position
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, Podcast_1580844041_99e7bb8072.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // A null item means no fetch is wanted, so the progress dialog is removed at the end.
            final AudioItem audioItem = gettingTrackInfo;
            if (audioItem != null)
            {
                // If it's a live stream
                if (audioItem.type.isLiveStream())
                {
                    // For live streams, a stream that failed last time is shown at once with empty
                    // metadata; otherwise its status is fetched, and a null result is remembered
                    // in lastBadHtml before the dialog is shown.
                    if (isNewHtml(audioItem.uri))
                    {
                        gettingTrackInfo = audioItem;

                        MetadataTask.Listener streamListener = new MetadataTask.Listener()
                        {
                            @Override
                            public void onComplete(TrackMetadata metadata)
                            {
                                // Remember streams whose status could not be read
                                if (metadata == null)
                                    lastBadHtml = audioItem.uri;

                                showTrackInfo(audioItem, metadata != null ? metadata : TrackMetadata.empty());
                            }
                        };

                        StreamMetadataTask task = new StreamMetadataTask(streamListener);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }

                    showTrackInfo(audioItem, TrackMetadata.empty());
                    return;
                }

                // Make the request
                gettingTrackInfo = audioItem;

                // Files and assets are shown with TrackMetadata.empty() once their task completes.
                MetadataTask.Listener fileListener = new MetadataTask.Listener()
                {
                    @Override
                    public void onComplete(TrackMetadata metadata)
                    {
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                };

                // If it's from the assets
                if (audioItem.isAsset())
                {
                    AssetMetadataTask task = new AssetMetadataTask(fileListener);
                    trackInfoTask = task;

                    try
                    {
                        // Create a file descriptor for it and get information from the file
                        String filename   = audioItem.uri;
                        // Asset path example: folder "audio" and uri "ep1.mp3" give
                        // "audio/ep1.mp3"; a null or empty folder leaves just "ep1.mp3".
                        String foldername = playlist.folder;
                        String pathname;

                        if (foldername != null && !"".equals(foldername))
                            pathname = foldername + "/" + filename;
                        else
                            pathname = filename;

                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(pathname)});
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();

                        // openFd failed, so task state is cleared and the dialog is shown from the
                        // item alone, posted like showTrackInfo so it runs after this callback.
                        trackInfoTask = null;
                        gettingTrackInfo = null;

                        if (handler != null) handler.post(new Runnable()
                        {
                            @Override public void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);

                                // Show what we know about the item without its file metadata
                                setTrackInfo(audioItem, TrackMetadata.empty());
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        });
                        return;
                    }
                }

                // If it's something else
                FileMetadataTask task = new FileMetadataTask(fileListener);
                trackInfoTask = task;
                task.execute(new String[]{audioItem.uri});
                return;
            }

            // Posted so the dialog is not removed while it is being prepared.
            if (handler != null) handler.post(new Runnable()
            {
                @Override public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Go to current track is visible only while the service holds this list and the list has a
     * current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu inMenu)
    {
        MenuItem menuItem;

        menuItem = inMenu.findItem(R.id.goto_current_track);
        if (menuItem != null)
        {
            boolean visible = false;

            if (playlist != null && audioService != null)
            {
                boolean listIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                int     currentTrack  = playlist.getCurrentIndex();

                if (listIsPlaying && currentTrack != -1)
                    visible = true;
            }

            menuItem.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(inMenu);
    }

    /**
     * Answers the storage permission request from requestStoragePermission. A grant for code 1, 2
     * or 3 calls setAsSound with the pending track; a denial, or empty results when the request
     * was interrupted, does nothing. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        int soundType;

        switch (requestCode)
        {
            case 1:
                soundType = RingtoneManager.TYPE_RINGTONE;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, soundType);
                }
                break;

            case 2:
                soundType = RingtoneManager.TYPE_NOTIFICATION;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, soundType);
                }
                break;

            case 3:
                soundType = RingtoneManager.TYPE_ALARM;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, soundType);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Resets the ad loader when the list is expandable.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // If we have a playlist to refresh
        if (playlistExpandable)
            AdLoader.reset();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining this instance; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog state, the status text and the refresh flags for onCreate. The description
     * scroll is read from the live dialog only while it shows; otherwise that key is not written
     * and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // If we're getting track info
        if (gettingTrackInfo != null)
            outState.putParcelable(KEY_GETTING_TRACK_INFO, gettingTrackInfo);

        // Store the uri of a stream whose status could not be read
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenActionReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Reads the play mode, binds both services and registers the four local receivers, each step
     * skipped when it is already done.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Get the play mode preference
        playMode = PodcastPreferences.getPlayMode(Podcast_1580844041_99e7bb8072.this);

        // If we did not bind to the service yet and no attempt has been made
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;

            // Create intent to launch audio service
            Intent intent = new Intent("com.mivorio.dev459376.app973202.audio.action.START", null, this, AudioService.class);
            // START carries the cache player type, the same type every later request uses.
            intent.putExtra("com.mivorio.dev459376.app973202.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_CACHE);

            // Bind to (and possibly start) service
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // If we did not bind to the cache service yet and no attempt has been made
        if (!cacheBound && !cacheBindRequested)
        {
            // The cache service is started before binding, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its priority while bound.
            cacheBindRequested = true;

            // Create intent to launch cache service
            Intent intent = new Intent("com.mivorio.dev459376.app973202.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

            // Start service
            startService(intent);

            // Bind to service
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null)
        {
            // Load the cache file every time the activity starts
            audioCacheService.switchCache("audio_cache.dat");
            // When still bound, the cache files are loaded again in the same order as on first
            // connect.
            audioCacheService.preloadCache(FILENAME_CACHE);
        }

        // If we are not receiving cache broadcasts
        if (audioCacheServiceReceiver == null)
        {
            // Create intent filter for receiver
            IntentFilter filter = new IntentFilter("com.mivorio.dev459376.app973202.AudioCache.broadcast.DOWNLOADED");

            // The cache receiver listens for download, status, already-cached, delete, load,
            // cancel and error broadcasts from the cache service.
            filter.addAction("com.mivorio.dev459376.app973202.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev459376.app973202.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev459376.app973202.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev459376.app973202.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev459376.app973202.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev459376.app973202.AudioCache.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create and register receiver
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // If we're not receiving audio service broadcasts
        if (audioServiceReceiver == null)
        {
            // Create intent filter for receiver
            IntentFilter filter = new IntentFilter("com.mivorio.dev459376.app973202.broadcast.STATE_CHANGED");
            // The audio receiver covers state, now playing text, position, track and error
            // broadcasts.
            filter.addAction("com.mivorio.dev459376.app973202.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev459376.app973202.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev459376.app973202.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev459376.app973202.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create and register receiver
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // If we are not receiving ringtone broadcasts
        if (setRingtoneReceiver == null)
        {
            // Create intent filter for receiver
            IntentFilter filter = new IntentFilter("com.mivorio.dev459376.app973202.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.dev459376.app973202.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create and register receiver
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // If we are not receiving playlist manager broadcasts
        if (playlistManagerReceiver == null)
        {
            // Create intent filter for receiver
            IntentFilter filter = new IntentFilter("com.mivorio.dev459376.app973202.Podcast_1580844041_99e7bb8072.PlaylistManager.broadcast.PLAYLIST_LOADED");

            // The playlist receiver covers loaded, not loaded, saved, expanded and error results
            // from the manager.
            filter.addAction("com.mivorio.dev459376.app973202.Podcast_1580844041_99e7bb8072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev459376.app973202.Podcast_1580844041_99e7bb8072.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev459376.app973202.Podcast_1580844041_99e7bb8072.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev459376.app973202.Podcast_1580844041_99e7bb8072.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create and register receiver
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    /**
     * Saves an expandable list unless the manager is busy saving or expanding, cancels the sync,
     * and unbinds both services, also when a bind is still pending. It then asks the cache service
     * to save, unregisters all four receivers, forgets cached views and collapses the refresh
     * indicator.
     */
    @Override
    public void onStop()
    {
        // Base class has work to do
        super.onStop();

        // If the playlist is expandable
        if (playlistExpandable && !Podcast_1580844041_99e7bb8072_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistState();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // If we are bound to the audio service, or a bind is still waiting for its connection
        if (serviceBound || serviceBindRequested)
        {
            // Unbind from service
            unbindService(audioConnection);

            // Record the status
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Disconnect the adapter from the cache
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter loses the cache before the service is unbound, so rows stop reading it.
        if (adapter != null)
            adapter.setCache(null);

        // Save the cache file every time the activity stops
        AudioCacheService.requestSave(this, audioCacheService);

        // If we are bound to the cache service, or a bind is still waiting for its connection
        if (cacheBound || cacheBindRequested)
        {
            // Unbind from service
            unbindService(cacheConnection);

            // Record the status
            cacheBound = false;
            cacheBindRequested = false;
            // Cleared so code running after onStop sees no cache service; a running CacheSyncTask
            // keeps its own copy.
            audioCacheService = null;
        }

        // If we are receiving cache service broadcasts
        if (audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // If we are receiving audio service broadcasts
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // If we are receiving ringtone service broadcasts
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // If we are receiving playlist manager broadcasts
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleText = null;
        // The seek bar reference is dropped, so position broadcasts and the progress updater skip
        // drawing until a view is set again.
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        // -1 means no colour was found, which leaves themeColor unchanged.
        if (backgroundColor != -1)
            themeColor = backgroundColor;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Recognises the two results of SetRingtoneService; neither changes any state here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean handled = false;

            if ("com.mivorio.dev459376.app973202.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                handled = true;
            }
            else if ("com.mivorio.dev459376.app973202.SetRingtoneService.ERROR".equals(action))
            {
                handled = true;
            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED adopt the manager's current playlist,
     * apply the default repeat mode and the shuffle mode, merge it into the service, redraw and
     * refresh the menu, and LOADED also saves the list. NOT_LOADED starts an expand instead, and
     * an ERROR with status ERROR_EXPANDING stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String  action = intent.getAction();

            // If we got a playlist
            if ("com.mivorio.dev459376.app973202.Podcast_1580844041_99e7bb8072.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Remember whether or not to hand the playlist to the service
                boolean autoResume = false;

                // Decided before the list is replaced: the new list is handed to the service
                // afterwards only if the service had none or held the list being replaced.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                    autoResume = true;

                Playlist.RepeatMode desiredRepeatMode = getDefaultRepeatMode();

                Playlist.ShuffleMode shuffleModePreference = getShuffleMode();

                // Get the playlist
                Playlist loadedPlaylist = Podcast_1580844041_99e7bb8072_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = desiredRepeatMode;
                    playlist.shuffleMode = shuffleModePreference;

                    // The merge may move the new list's current index to the playing item; the
                    // autoResume step below still hands the list over when the service had none or
                    // held the old one.
                    syncPlaylistWithService(playlist);

                    refreshList();

                    savePlaylistState();

                    if (autoResume)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_CACHE;
                    }


                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev459376.app973202.Podcast_1580844041_99e7bb8072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.mivorio.dev459376.app973202.Podcast_1580844041_99e7bb8072.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Remember whether or not to hand the playlist to the service
                boolean autoResume = false;

                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                    autoResume = true;

                Playlist.RepeatMode desiredRepeatMode = getDefaultRepeatMode();

                Playlist.ShuffleMode shuffleModePreference = getShuffleMode();

                // Get the playlist
                Playlist expandedPlaylist = Podcast_1580844041_99e7bb8072_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;

                    playlist.repeatMode = desiredRepeatMode;
                    playlist.shuffleMode = shuffleModePreference;

                    syncPlaylistWithService(playlist);

                    refreshList();

                    if (autoResume)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_CACHE;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The indicator stops even when the manager returned no list.
                stopRefreshProgress();
            }
            else if ("com.mivorio.dev459376.app973202.Podcast_1580844041_99e7bb8072.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev459376.app973202.Podcast_1580844041_99e7bb8072.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Get the status text
                String  statusText = intent.getStringExtra("com.mivorio.dev459376.app973202.PlaylistManager.extra.STATUS");

                // The status is an ExpandStatus name; a name not in the enum makes valueOf throw
                // IllegalArgumentException.
                if (statusText != null)
                {
                    // Get the status enum
                    ExpandStatus status = ExpandStatus.valueOf(statusText);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Keeps rows in step with the cache service. Status changes redraw the list, a LOADED report
     * for either cache file also starts a sync, a DELETED report for a track of this list shows a
     * toast and error messages are toasted.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String  action = intent.getAction();

            if ("com.mivorio.dev459376.app973202.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev459376.app973202.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                     "com.mivorio.dev459376.app973202.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // Get the audio uri
                String fromUri = intent.getStringExtra("com.mivorio.dev459376.app973202.extra.FROM_URI");

                // If we got a uri
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Look up the track in the playlist
                    if (playlist != null)
                        playlist.indexOf(fromUri);
                }
            }
            else if ("com.mivorio.dev459376.app973202.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev459376.app973202.extra.FROM_URI");

                // If the deleted file belongs to a track in our playlist
                if (fromUri != null && fromUri.length() > 0 && playlist != null && playlist.indexOf(fromUri) != -1)
                    Toast.makeText(Podcast_1580844041_99e7bb8072.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
            }
            else if ("com.mivorio.dev459376.app973202.AudioCache.broadcast.LOADED".equals(action))
            {
                // Get the filename
                String filename = intent.getStringExtra("com.mivorio.dev459376.app973202.extra.FILENAME");

                // If it's one of the cache files we load
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals(FILENAME_CACHE)))
                {
                    startCacheSync();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev459376.app973202.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.mivorio.dev459376.app973202.AudioCache.broadcast.ERROR".equals(action))
            {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev459376.app973202.extra.ERROR_MESSAGE");

                if (errorMessage != null && errorMessage.length() > 0)
                    Toast.makeText(Podcast_1580844041_99e7bb8072.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Ignores every broadcast unless the service holds this list. State changes redraw the rows,
     * position changes move the seek bar and time text, and error messages replace the track
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String  action = intent.getAction();

            if (!isPlayingPlaylist())
                return;

            if ("com.mivorio.dev459376.app973202.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.mivorio.dev459376.app973202.extra.STATE");
                intent.getIntExtra("com.mivorio.dev459376.app973202.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev459376.app973202.broadcast.POSITION_CHANGED".equals(action))
            {
                // Nothing is drawn when seekBar is null, as after onStop.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev459376.app973202.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                    return;
                }
            }
            else if ("com.mivorio.dev459376.app973202.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev459376.app973202.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev459376.app973202.broadcast.ERROR".equals(action))
            {
                // Errors go through setTrackTitle, so they are kept in statusText across
                // recreation.
                String error = intent.getStringExtra("com.mivorio.dev459376.app973202.extra.ERROR_MESSAGE");

                // If we got an error message
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    /**
     * Reconciles each cache entry of the list with storage and with the service on a background
     * thread and returns whether anything changed; onPostExecute redraws the rows when it did and
     * the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        public CacheSyncTask()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // onStop clears the field on the main thread, so the task keeps the service it started
            // with.
            AudioCacheService audioCacheService = Podcast_1580844041_99e7bb8072.this.audioCacheService;
            boolean itemChanged = false;

            // Without a list or cache service the task changes nothing and returns false.
            if (playlist != null && audioCacheService != null)
            {
                String  state;
                boolean mediaMounted     = false;
                boolean autoDownloadNext = false;

                while (true)
                {
                    // Read-only storage counts as mounted here too, unlike in
                    // isExternalStorageMounted.
                    state = Environment.getExternalStorageState();
                    if ("mounted".equals(state) || "mounted_ro".equals(state))
                        mediaMounted = true;
                    else
                        mediaMounted = false;

                    // Whether queued items are to be downloaded now.
                    autoDownloadNext = DownloadSettings.isEnabled();

                    break;
                }

                // If we have an audio service
                if (audioService != null)
                {
                    // Is the service tracking our playlist?
                    boolean listIsPlaying = playlist.isSameAs(audioService.getPlaylist());

                    // Get the current item if the service is tracking us, a default item if not
                    AudioItem currentItem = listIsPlaying? audioService.getCurrentItem(): AudioItem.empty();

                    // listIsPlaying guards each current-item step below, so while the service
                    // holds another list no row is marked as playing, and any row still marked
                    // PLAYING or STREAMING is stopped.
                    int     listSize = playlist.size();

                    // Look at each item in the list
                    for (int index = 0; index < listSize; ++index)
                    {
                        // If the user wants to cancel
                        if (isCancelled())
                            break;

                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem == null)
                            continue;

                        String uri =  audioItem.uri;

                        boolean isSameItem = audioItem.isSameAs(currentItem);

                        // If the item has a local file associated with it
                        if (audioCacheService.contains(uri))
                        {
                            // A cached entry whose file is gone, or whose storage is unmounted, is
                            // unpinned so it can be downloaded again. A DOWNLOADED entry is pinned
                            // when its file exists and reset to NONE when it does not.
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);

                            // If the file is marked as cached
                            if (cacheItem.cached)
                            {
                                // If the file does not exist
                                if (!(mediaMounted && cachedFileExists(cacheItem.fileName)))
                                {
                                    // Clear out references to it, and prepare for it being downloaded again
                                    audioCacheService.setPinned(uri, false);
                                    itemChanged = true;
                                }
                            }
                            // If it is in the cache
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // If the file was found
                                if (mediaMounted && cachedFileExists(cacheItem.fileName))
                                {
                                    audioCacheService.setPinned(uri, true);
                                }
                                else
                                {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }

                                itemChanged = true;
                            }

                            // Queued items start downloading when automatic downloads are on and
                            // the item is remote and not a live stream. Otherwise a row still
                            // marked PLAYING or STREAMING is set to STOPPED unless it is the
                            // service's current item on this list, for example after the service
                            // moved on to the next track.
                            CacheItem.CacheState cacheState = cacheItem.state;

                            // If downloads should proceed & it is queued
                            if (autoDownloadNext && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                // If the item is downloadable
                                if (audioItem.isRemote() && !audioItem.type.isLiveStream())
                                {
                                    // Tell the cache service to download it
                                    audioCacheService.downloadAndAutoplay(audioItem.uri, false);
                                }
                            }
                            else
                            {
                                // If the item was playing and it is not the current item
                                if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!listIsPlaying || !isSameItem))
                                {
                                    // Stop playing the item
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    itemChanged = true;
                                }
                            }
                        }

                        // If the service is playing our list and the item is the current item
                        if (listIsPlaying && isSameItem)
                        {
                            // The current item's entry is set from the service: STREAMING or
                            // PLAYING while playing and PAUSED when paused; when neither holds,
                            // the entry is left as it is and the loop moves on.
                            CacheItem.CacheState currentState;

                            // Based on the state of the service
                            if (audioService.isPlaying())
                            {
                                if (audioService.isStreaming())
                                    currentState = CacheItem.CacheState.STREAMING;
                                else
                                    currentState = CacheItem.CacheState.PLAYING;
                            }
                            else
                            {
                                if (!audioService.isPaused())
                                    continue;

                                currentState = CacheItem.CacheState.PAUSED;
                            }

                            // Explicitly set the item to it
                            audioCacheService.setStatus(uri, currentState);
                            itemChanged = true;
                        }
                    }
                }
                // If we don't have an audio service
                else
                {
                    // With no audio service only the file checks run, by the same rules as above,
                    // and play states are left untouched.
                    int listSize = playlist.size();

                    // Look at each item in the list
                    for (int index = 0; index < listSize; ++index)
                    {
                        // If the user wants to cancel
                        if (isCancelled())
                            break;

                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem == null)
                            continue;

                        String uri =  audioItem.uri;

                        // If the item has a local file associated with it
                        if (audioCacheService.contains(uri))
                        {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);

                            // If the file is marked as cached
                            if (cacheItem.cached)
                            {
                                // If we found the file, there is nothing to update
                                if (mediaMounted && cachedFileExists(cacheItem.fileName))
                                    continue;

                                // Clear out references to it, and prepare for it being downloaded again
                                audioCacheService.setPinned(uri, false);
                            }
                            // If it is in the cache
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                // If the file was found
                                if (mediaMounted && cachedFileExists(cacheItem.fileName))
                                {
                                    // The file is still there, make sure we know about it
                                    audioCacheService.setPinned(uri, true);
                                }
                                // If the file was not found
                                else
                                {
                                    // Say we have no file for this item
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }

                            itemChanged = true;
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService cacheService = audioCacheService;
            }

            // Return saying whether the display should be updated
            return itemChanged;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread; a cancelled task or one that changed nothing leaves the list as
         * drawn.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean itemChanged = (Boolean) result;

            if (!isCancelled() && itemChanged && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
