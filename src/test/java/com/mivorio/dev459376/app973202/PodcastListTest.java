/*
 * Robolectric tests that drive the podcast list screen the way a user would. Most tests first save
 * a three-episode playlist served by the local HTTP server and open the screen, waiting for three
 * rows. They then act through row long-press menus, toolbar options or direct context-item calls.
 * After every action, settle hands the service starts the app queued to the two bound services and
 * runs the main looper until a condition holds. Only then do the tests read rows, service state,
 * started intents, toasts or dialogs. Rows are read by child position, so layout must run again
 * after the adapter changes.
 */
package com.mivorio.dev459376.app973202;

import static com.mivorio.dev459376.app973202.TestServices.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PodcastListTest extends PodcastScreensBase {

    /**
     * The row index is a RecyclerView child position, valid only after layout() has placed the
     * children.
     */
    private List<String> contextMenu(int row) {
        return contextMenu(list.getChildAt(row));
    }

    /**
     * The menu title must match exactly, and the base asserts that it is offered before clicking
     * it.
     */
    private void choose(int row, String title) throws Exception {
        choose(list.getChildAt(row), title);
    }

    /**
     * The item comes from the toolbar's menu, so the screen must already be set up.
     */
    private MenuItem option(int id) {
        return option(screen, id);
    }

    @Test
    public void openingTheScreenExpandsTheArraysWhenNoListIsSaved() throws Exception {
        // No playlist is saved here, so the row title comes from the screen's own arrays rather
        // than the test playlist. The JSON file existing afterwards shows that opening the screen
        // wrote the expanded list.
        open(3);
        assertEquals("Episode 2", row(1, R.id.item_title));
        assertTrue(app.getFileStreamPath("Podcast_1580844041_99e7bb8072_playlist.json").exists());
    }

    @Test
    public void aFreshSavedListIsShownAndRefreshExpandsTheArraysWithTheSpinner() throws Exception {
        saveFreshPlaylist();
        open(3);
        // The saved playlist wins over the arrays on open, so row 1 carries the saved title "Local
        // slow".
        assertEquals("Local slow", row(1, R.id.item_title));

        MenuItem refresh = option(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // The refresh item's action view stays expanded while the reload runs, and collapsing it
        // marks the end of the reload.
        assertTrue(refresh.isActionViewExpanded());
        settle(() -> !refresh.isActionViewExpanded(), cacheService, audioService);
        // The adapter changed, so the rows must be measured and laid out again; otherwise
        // getChildAt would still return the old views.
        layout();
        assertEquals("Episode 2", row(1, R.id.item_title));
    }

    @Test
    public void afterRefreshTheServiceStillNamesThePlayingEpisode() throws Exception {
        saveFreshPlaylist();
        open(3);
        choose(1, "Stream");
        MenuItem refresh = option(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        settle(() -> !refresh.isActionViewExpanded(), cacheService, audioService);
        // Refresh replaced the list with the arrays, yet the audio service still reports the saved
        // title of the episode it was streaming.
        assertEquals("Local slow", audioService.getNowPlayingText());
        screen.onOptionsItemSelected(option(R.id.share));
        // The shared text carries the playing stream's URI, uris[1], not the URI of anything in
        // the refreshed list.
        assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains(uris[1]));
    }

    @Test
    public void theCacheSyncStopsAnEpisodeThatNoLongerPlays() throws Exception {
        saveFreshPlaylist();
        open(3);
        choose(0, "Stream");
        choose(1, "Stream");
        // Cycling the screen through pause, stop, start and resume runs its lifecycle callbacks
        // again, and the cache state of row 0 is then expected to become STOPPED.
        controller.pause().stop().start().resume();
        settle(() -> cacheService.getStatus(uris[0]) == CacheItem.CacheState.STOPPED, cacheService, audioService);
        layout();
        // Once row 0 is STOPPED, its menu again offers the choices of an episode that is neither
        // playing nor cached.
        assertTrue(contextMenu(0).containsAll(List.of("Download", "Stream")));
    }

    @Test
    public void playAfterPauseResumesWhereThePauseLeftIt() throws Exception {
        saveFreshPlaylist();
        open(3);
        choose(0, "Stream");
        // Advancing the main looper by five seconds moves the shadow player's clock, so the paused
        // position should be at least 5000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        choose(0, "Pause");
        int paused = audioService.getCurrentPosition();
        assertTrue(paused >= 5000);
        // Choosing Stream on the paused row must resume playback: the position may not fall back
        // below the paused one.
        choose(0, "Stream");
        assertTrue(audioService.isPlaying());
        assertTrue(audioService.getCurrentPosition() >= paused);
    }

    @Test
    public void tappingAnEpisodeOpensItsScreen() throws Exception {
        saveFreshPlaylist();
        open(3);
        list.getChildAt(1).performClick();
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(P + "Podcast_1580844041_99e7bb8072_Episode", episode.getComponent().getClassName());
        // The episode screen receives the tapped row as TRACK_INDEX, here 1.
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
        // The playlist manager's current playlist is the saved one, so item 1 is "Local slow".
        assertEquals("Local slow", Podcast_1580844041_99e7bb8072_PlaylistManager.getCurrentPlaylist().getItem(1).title);
    }

    @Test
    public void downloadThenPlayPauseStopAndDeleteFromTheContextMenu() throws Exception {
        saveFreshPlaylist();
        open(3);
        // Before a download, row 0 offers four choices. After it there are three, and during
        // playback five.
        assertEquals(List.of("Download and play", "Download", "Stream", "Share"), contextMenu(0));
        choose(0, "Download");
        settle(() -> cacheService.isDownloaded(uris[0]), cacheService, audioService);
        layout();
        assertEquals(app.getString(R.string.status_downloaded), row(0, R.id.item_status));
        // The cached file is a new data source for ShadowMediaPlayer, so it needs its own media
        // info (60 s, no delay) before Play can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cacheService.getFilePath(uris[0])), new ShadowMediaPlayer.MediaInfo(60000, 0));

        assertEquals(List.of("Play", "Delete download", "Share"), contextMenu(0));
        choose(0, "Play");
        assertTrue(audioService.isPlaying());
        assertTrue(audioService.isPlayingFromCache());
        // Moving the clock five seconds forward puts the position well past zero, so the Rewind
        // check below means something.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(List.of("Pause", "Stop", "Rewind", "Delete download", "Share"), contextMenu(0));
        choose(0, "Rewind");
        assertTrue(audioService.getCurrentPosition() < 1000);
        choose(0, "Pause");
        assertTrue(audioService.isPaused());
        choose(0, "Stop");
        assertTrue(audioService.isStopped());

        // The path is read before the delete, while the cache still reports the file.
        File file = new File(cacheService.getFilePath(uris[0]));
        choose(0, "Delete download");
        // The wait needs both the file to be gone and a toast to have appeared, because the
        // deletion and the toast may finish at different times.
        settle(() -> !file.exists() && ShadowToast.getTextOfLatestToast() != null, cacheService, audioService);
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadAndPlayPlaysTheEpisodeOnceItIsCached() throws Exception {
        saveFreshPlaylist();
        open(3);
        // The cache path is computed before the file exists, so that media info is already
        // registered when playback switches to the cached file.
        String path = new AudioCacheMap().makeFilePath(uris[0]);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        choose(0, "Download and play");
        // Download and play finishes in two stages, the download and then playback, so the wait is
        // for playback rather than for the cache state.
        settle(() -> audioService.isPlaying(), cacheService, audioService);
        assertEquals(0, audioService.currentTrackIndex);
        assertTrue(audioService.isPlayingFromCache());
    }

    @Test
    public void streamingAndCancellingADownload() throws Exception {
        saveFreshPlaylist();
        open(3);
        choose(0, "Stream");
        assertTrue(audioService.isPlaying());
        assertTrue(audioService.isStreaming());
        assertEquals(0, audioService.currentTrackIndex);

        // Row 1 is slow.mp3, which the server stops sending partway until the release latch opens,
        // so the download stays in DOWNLOADING.
        choose(1, "Download");
        settle(() -> cacheService.getStatus(uris[1]) == CacheItem.CacheState.DOWNLOADING, cacheService, audioService);
        assertTrue(contextMenu(1).contains("Cancel download"));
        choose(1, "Cancel download");
        // Releasing the latch lets the server handler finish writing and return; the cancelled
        // state is awaited only after that.
        release.countDown();
        settle(() -> cacheService.getStatus(uris[1]) == CacheItem.CacheState.CANCELLED, cacheService, audioService);
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServerStatus() throws Exception {
        saveFreshPlaylist();
        open(3);
        // With group 6, the item id picks the row: id 2 is the live stream, and id 0 further down
        // is "Local one".
        RoboMenuItem info = new RoboMenuItem(2);
        info.setGroupId(6);
        screen.onContextItemSelected(info);
        // The main looper is idled so the dialog requested by the context-item handler is created
        // and shown.
        ShadowLooper.idleMainLooper();
        // The status text is filled in later, after the page that the server in the base serves at
        // /7.html has been read, so the test waits for it to be non-empty.
        settle(() -> {
            TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text);
            return text != null && text.getText().length() > 0;
        });
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().contains("Live Song"));
        assertTrue(((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString()
                .contains(app.getString(R.string.metadata_peak_listeners, 40)));
        assertEquals("Live", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());

        // Robolectric prepares a managed dialog only when it creates it, so the shown one is
        // removed as the user's OK would leave it to be prepared anew.
        screen.removeDialog(2);
        // The second info dialog is for row 0, and the wait ends once its title reads "Local one".
        RoboMenuItem fileInfo = new RoboMenuItem(0);
        fileInfo.setGroupId(6);
        screen.onContextItemSelected(fileInfo);
        settle(() -> {
            TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
            return title != null && title.getText().toString().equals("Local one");
        });
    }

    @Test
    public void shareSendsTheEpisodeAndRingtoneGroupsStayOff() throws Exception {
        saveFreshPlaylist();
        open(3);
        choose(0, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text includes the episode title.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Local one"));

        // Selecting item 0 in groups 1 through 3 must start neither an activity nor a service.
        for (int group = 1; group <= 3; group++) {
            RoboMenuItem ringtone = new RoboMenuItem(0);
            ringtone.setGroupId(group);
            screen.onContextItemSelected(ringtone);
        }
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void setRingtoneServiceMakesTheEpisodeTheSound() throws Exception {
        File episode = new File(app.getFilesDir(), "tone.mp3");
        // A 100-byte file is enough for the service to copy, and its size is checked again through
        // the ringtone URI below.
        try (OutputStream out = new FileOutputStream(episode)) {
            out.write(new byte[100]);
        }
        AudioItem item = new AudioItem();
        item.uri = episode.getAbsolutePath();
        item.title = "Tone";
        // The recorder is registered before the service starts, so neither the success broadcast
        // nor the error broadcast can be missed.
        List<Intent> received = TestServices.record(P + "SetRingtoneService.RINGTONE_SET", P + "SetRingtoneService.ERROR");
        Robolectric.buildService(SetRingtoneService.class, new Intent(app, SetRingtoneService.class)
                .putExtra(P + "SetRingtoneService.AUDIO_ITEM", item)
                .putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM)).create().startCommand(0, 1);
        TestServices.await(() -> !received.isEmpty());
        // The failure message shows the broadcast's error text, so a failed run reports the
        // service's reason.
        assertEquals(received.get(0).getStringExtra(P + "extra.ERROR_MESSAGE"), P + "SetRingtoneService.RINGTONE_SET", received.get(0).getAction());
        // The alarm ringtone now points at a media row whose content is the 100 bytes written
        // above.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        try (java.io.InputStream in = app.getContentResolver().openInputStream(sound)) {
            assertEquals(100, in.readAllBytes().length);
        }

        // A source that can't be read answers ERROR and leaves no row in the media store.
        item.uri = new File(app.getFilesDir(), "missing.mp3").getAbsolutePath();
        // This start has no RINGTONE_TYPE extra, and its source file was never written.
        Robolectric.buildService(SetRingtoneService.class, new Intent(app, SetRingtoneService.class)
                .putExtra(P + "SetRingtoneService.AUDIO_ITEM", item)).create().startCommand(0, 1);
        TestServices.await(() -> received.size() == 2);
        assertEquals(P + "SetRingtoneService.ERROR", received.get(1).getAction());
        try (android.database.Cursor rows = app.getContentResolver().query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // Only the first run's row is in the media store, so the failed run added none.
            assertEquals(1, rows.getCount());
        }
    }

    @Test
    public void optionsMenuGoesToTheCurrentTrackRepeatsSharesAndStops() throws Exception {
        saveFreshPlaylist();
        open(3);
        screen.onOptionsItemSelected(option(R.id.goto_current_track));
        // Nothing is playing yet, so going to the current track only shows a toast.
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        choose(1, "Stream");
        screen.onOptionsItemSelected(option(R.id.goto_current_track));
        // After row 1 is streamed, the same option opens the episode screen at index 1.
        assertEquals(1, shadowOf(screen).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));

        screen.onOptionsItemSelected(option(R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        screen.onOptionsItemSelected(option(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getPlaylist().repeatMode);
        // The repeat mode is also saved by enum name under REPEAT_MODE in the SoundBoardActivity
        // preferences.
        assertEquals("ALL_TRACKS", app.getSharedPreferences(P + "SoundBoardActivity", 0).getString("REPEAT_MODE", ""));
        screen.onOptionsItemSelected(option(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getPlaylist().repeatMode);
        screen.onOptionsItemSelected(option(R.id.repeat_mode_off));
        assertEquals(Playlist.RepeatMode.OFF, audioService.getPlaylist().repeatMode);
        // A bare View that has only the indicator's id is passed to onClick; the test relies on
        // that id alone to pick the repeat action.
        View repeatIndicator = new View(screen);
        repeatIndicator.setId(R.id.indicator_repeat);
        // Starting from OFF, each click moves one step: OFF to ONE_TRACK, to ALL_TRACKS, and back
        // to OFF.
        for (Playlist.RepeatMode next : new Playlist.RepeatMode[] {
                Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            screen.onClick(repeatIndicator);
            assertEquals(next, audioService.getPlaylist().repeatMode);
        }

        screen.onOptionsItemSelected(option(R.id.share));
        assertEquals(Intent.ACTION_SEND, shadowOf(screen).getNextStartedActivity().getAction());

        screen.onOptionsItemSelected(option(R.id.stop));
        // A condition that is always true still runs one full pass of the looper and startAll,
        // which delivers the stop start.
        settle(() -> true, cacheService, audioService);
        assertTrue(audioService.isStopped());
    }

    @Test
    public void aPlayerErrorShowsInTheTrackTitle() throws Exception {
        // The exception is registered before the stream is chosen, so preparing uris[1] throws an
        // IOException whose message the screen should show as the track title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(uris[1]), new java.io.IOException("no route"));
        saveFreshPlaylist();
        open(3);
        choose(1, "Stream");
        settle(() -> "no route".equals(((TextView) screen.findViewById(R.id.track_title)).getText().toString()));
    }
}
