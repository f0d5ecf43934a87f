/*
 * Tests the episode detail screen, opening it the way the podcast list does: by clicking a row and
 * starting the activity from the Intent the list fires. Helpers click views or choose menu
 * options, then settle the cache and audio services so that the assertions see the resulting
 * player, cache and text state. The tests cover playback controls, downloading, deleting and
 * cancelling in both play modes, the context menu each state allows, a failed download, sharing,
 * and the play-mode preference.
 */
package com.mivorio.dev459376.app973202;

import static com.mivorio.dev459376.app973202.TestServices.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest extends PodcastScreensBase {

    private ActivityController<Podcast_1580844041_99e7bb8072_Episode> episodeController;
    private Podcast_1580844041_99e7bb8072_Episode episode;

    /**
     * The null check lets this teardown run for a test that fails before any episode screen is
     * built; pause, stop and destroy walk the activity through its shutdown.
     */
    @After
    public void closeEpisode() {
        if (episodeController != null) episodeController.pause().stop().destroy();
    }

    /** Opens the list, taps the row and opens the episode screen with the Intent the list starts. */
    private void openEpisode(int row) throws Exception {
        saveFreshPlaylist();
        open(3);
        showEpisode(row);
    }

    /**
     * The episode screen receives exactly the Intent the list started, so the list's extras decide
     * which episode is shown.
     */
    private void showEpisode(int row) throws Exception {
        list.getChildAt(row).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        episodeController = Robolectric.buildActivity(Podcast_1580844041_99e7bb8072_Episode.class, intent).setup();
        episode = episodeController.get();
        settle(() -> true, cacheService, audioService);
    }

    private String text(int id) {
        return ((TextView) episode.findViewById(id)).getText().toString();
    }

    /**
     * Gives delayed main-looper work 50 ms of clock time before the option is read. The visibility
     * assertion makes a hidden option fail the test instead of being triggered anyway.
     */
    private void select(int id) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        MenuItem item = option(episode, id);
        assertTrue(item.isVisible());
        episode.onOptionsItemSelected(item);
        settle(() -> true, cacheService, audioService);
    }

    private void click(int id) throws Exception {
        episode.findViewById(id).performClick();
        settle(() -> true, cacheService, audioService);
    }

    @Test
    public void openedFromTheListItShowsThatEpisodeAndGoesToTheCurrentOne() throws Exception {
        saveFreshPlaylist();
        open(3);
        // Streaming row 0 first makes it the current track, so goto_current_track on the row 1
        // screen switches to "Local one".
        choose(list.getChildAt(0), "Stream");
        showEpisode(1);
        assertEquals("Local slow", text(R.id.title_text));
        // Row 1 is the second of three tracks, so the screen shows "2 of 3".
        assertEquals("2 of 3", text(R.id.track_text));
        assertEquals("Second", text(R.id.description_text));

        select(R.id.goto_current_track);
        assertEquals("Local one", text(R.id.title_text));

        // Selecting the home item finishes the screen.
        episode.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        assertTrue(episode.isFinishing());
    }

    @Test
    public void playPauseSeekRewindAndStopDriveThePlayer() throws Exception {
        openEpisode(0);
        click(R.id.play);
        assertTrue(audioService.isPlaying());
        assertEquals(0, audioService.currentTrackIndex);
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals(app.getString(R.string.status_streaming), text(R.id.status_text));

        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        // The seek bar's maximum is the 60000 ms track length. A user-originated progress change
        // to 30000 seeks the player and shows "0:30".
        assertEquals(60000, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        ShadowLooper.idleMainLooper();
        assertTrue(audioService.getCurrentPosition() >= 30000);
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(audioService.isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        assertEquals(app.getString(R.string.status_paused), text(R.id.status_text));
        View time = episode.findViewById(R.id.time_current);
        int visibility = time.getVisibility();
        // While paused, the current-time view changes visibility within 600 ms, so it is compared
        // with the visibility read just before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(visibility != time.getVisibility());

        click(R.id.play);
        assertTrue(audioService.isPlaying());
        assertEquals(app.getString(R.string.status_streaming), text(R.id.status_text));
        select(R.id.rewind);
        // Rewind moves the position to under one second.
        assertTrue(audioService.getCurrentPosition() < 1000);
        select(R.id.stop);
        assertTrue(audioService.isStopped());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void downloadShowsProgressThenPlaysFromTheCacheAndDeletes() throws Exception {
        openEpisode(0);
        select(R.id.download);
        settle(() -> cacheService.isDownloaded(uris[0]), cacheService, audioService);
        assertEquals(app.getString(R.string.status_downloaded), text(R.id.status_text));
        assertEquals(View.GONE, episode.findViewById(R.id.download_progress).getVisibility());

        File file = new File(cacheService.getFilePath(uris[0]));
        // The downloaded file gets media info under its own path so that the shadow player accepts
        // it as a data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        click(R.id.play);
        assertTrue(audioService.isPlayingFromCache());
        select(R.id.stop);

        select(R.id.delete);
        // Delete removes the file asynchronously, so the test waits for the file to be gone before
        // checking the status text and toast.
        settle(() -> !file.exists(), cacheService, audioService);
        assertEquals(app.getString(R.string.status_deleted), text(R.id.status_text));
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inDownloadModePlayDownloadsWithProgressAndCancelStopsIt() throws Exception {
        // With play_mode set to DOWNLOAD, play starts a download instead of playback; the status
        // reads "Downloading 2" for row 1, and the player stays idle.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("play_mode", "DOWNLOAD").commit();
        openEpisode(1);
        click(R.id.play);
        settle(() -> text(R.id.status_text).startsWith("Downloading 2"), cacheService, audioService);
        ProgressBar progress = episode.findViewById(R.id.download_progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertFalse(audioService.isPlaying());

        assertTrue(contextMenu(episode.findViewById(R.id.play)).contains("Cancel download"));
        choose(episode.findViewById(R.id.play), "Cancel download");
        // The base class's release latch is counted down only after Cancel download has been
        // chosen, and the cache then reports the item as CANCELLED.
        release.countDown();
        settle(() -> cacheService.getStatus(uris[1]) == CacheItem.CacheState.CANCELLED, cacheService, audioService);
        assertEquals(app.getString(R.string.status_cancelled), text(R.id.status_text));
    }

    @Test
    public void inDownloadModePlayPlaysTheEpisodeOnceItIsDownloaded() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("play_mode", "DOWNLOAD").commit();
        // Media info is registered ahead of time at the path AudioCacheMap makes for the URI, so
        // that playback can start on the file once the download completes.
        String path = new AudioCacheMap().makeFilePath(uris[0]);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        openEpisode(0);
        click(R.id.play);
        settle(() -> audioService.isPlaying(), cacheService, audioService);
        assertTrue(audioService.isPlayingFromCache());
    }

    @Test
    public void aLiveStreamIsNotOfferedForDownload() throws Exception {
        // Row 2 is the live stream, and neither the options menu nor the context menu offers it
        // for download.
        openEpisode(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertFalse(option(episode, R.id.download).isVisible());
        assertFalse(contextMenu(episode.findViewById(R.id.play)).contains("Download"));
    }

    @Test
    public void theContextMenuOffersWhatTheEpisodeAllows() throws Exception {
        openEpisode(0);
        View play = episode.findViewById(R.id.play);
        // The menu offers exactly these three entries, in this order, for an episode that is not
        // downloaded and not playing. Once the episode is downloaded, it offers only Play and
        // Delete download.
        assertEquals(List.of("Download and play", "Download", "Stream"), contextMenu(play));
        choose(play, "Stream");
        assertTrue(audioService.isPlaying());
        assertTrue(contextMenu(episode.findViewById(R.id.pause)).containsAll(List.of("Pause", "Stop")));
        choose(episode.findViewById(R.id.pause), "Stop");
        assertTrue(audioService.isStopped());

        choose(play, "Download");
        settle(() -> cacheService.isDownloaded(uris[0]), cacheService, audioService);
        assertEquals(List.of("Play", "Delete download"), contextMenu(play));
        choose(play, "Delete download");
        settle(() -> !cacheService.isDownloaded(uris[0]), cacheService, audioService);
    }

    @Test
    public void aFailedDownloadShowsItsMessage() throws Exception {
        // Removing the server context makes the download request answer 404, and that code shows
        // up in the status text.
        server.removeContext("/one.mp3");
        openEpisode(0);
        choose(episode.findViewById(R.id.play), "Download");
        settle(() -> text(R.id.status_text).contains("404"), cacheService, audioService);
    }

    @Test
    public void shareSendsTheEpisodeAndPreferencesOpen() throws Exception {
        openEpisode(1);
        select(R.id.share);
        Intent share = shadowOf(episode).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Local slow"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(uris[1]));
        select(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());

        // Setting the ListPreference value is enough for PodcastPreferences.getPlayMode to return
        // DOWNLOAD.
        PodcastPreferences preferences = Robolectric.setupActivity(PodcastPreferences.class);
        @SuppressWarnings("deprecation")
        android.preference.ListPreference playMode = (android.preference.ListPreference) preferences.findPreference("play_mode");
        playMode.setValue("DOWNLOAD");
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(app));
    }
}
