/*
 * Tests the audio playback service under Robolectric by calling onStartCommand directly and idling
 * the main looper, then checking the service's getters, the broadcasts it sends and the state it
 * writes to the audio cache. setUp builds a three-track playlist whose URIs the shadow media
 * player knows, creates the service and binds the cache service. Each test then hands the playlist
 * to the service and drives it through send. Track ends are simulated by advancing the looper
 * clock past the 60000 ms duration, which makes the shadow player finish.
 */
package com.mivorio.dev459376.app973202;

import static com.mivorio.dev459376.app973202.TestServices.await;
import static com.mivorio.dev459376.app973202.TestServices.has;
import static com.mivorio.dev459376.app973202.TestServices.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Package prefix shared by every action, broadcast and extra name the service uses.
     */
    private static final String P = "com.mivorio.dev459376.app973202.";
    /**
     * None of these URIs is ever fetched over the network; the shadow player only needs them
     * registered in setUp.
     */
    private static final String[] URIS = {
            "http://127.0.0.1:9/one.mp3", "http://127.0.0.1:9/two.mp3", "http://127.0.0.1:9/three.mp3"};

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioCacheService cacheService;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private List<Intent> received;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        TestServices.reset();
        for (String uri : URIS) {
            // Each URI is registered with a 60000 ms duration and no preparation delay, so
            // setDataSource accepts it and getDuration reports 60000, as the first test asserts.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        // Broadcasts of these five actions collect in received, which the assertions later search
        // with last and has.
        received = TestServices.record(P + "broadcast.STATE_CHANGED", P + "broadcast.POSITION_CHANGED",
                P + "broadcast.TRACK_CHANGED", P + "broadcast.NOW_PLAYING_TEXT_CHANGED", P + "broadcast.ERROR");
        cacheService = TestServices.bindable(AudioCacheService.class, P + "AudioCache.action.START");
        // create runs onCreate, and idling the main looper lets any work it posted finish before
        // the test starts.
        controller = Robolectric.buildService(AudioService.class).create();
        ShadowLooper.idleMainLooper();
        // Clears the start requests made while the service was being created, so the record of
        // started services is empty when each test begins.
        shadowOf(app).clearStartedServices();
        // The service instance is taken from the binder's reference rather than from the
        // controller.
        service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(new Intent())).serviceReference.get();

        // The same titles array is passed for both text arrays, so "Two" is also the now-playing
        // text of track 1.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Podcast_1580844041_99e7bb8072/podcast_playlist_0", "Podcast");
        String[] titles = {"One", "Two", "Three"};
        String[] types = {"AUDIO", "AUDIO", "AUDIO"};
        playlist = builder.build(URIS, titles, titles, types).create();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * A negative trackIndex sends a bare action; otherwise the track index and player type 2 are
     * added, and the STATE_CHANGED broadcast echoes that player type. Idling afterwards makes the
     * service's posted work and broadcasts land before the caller asserts.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (trackIndex >= 0) intent.putExtra(P + "extra.TRACK_INDEX", trackIndex).putExtra(P + "extra.PLAYER_TYPE", 2);
        service.onStartCommand(intent, 0, 1);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void playsPausesResumesSeeksMovesAndStops() {
        service.setPlaylist(playlist);
        // Track 1 is an http URI, so the service reports streaming, and its duration of 60000
        // comes from the media info registered in setUp.
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals(1, service.currentTrackIndex);
        assertEquals("Two", service.getNowPlayingText());
        assertTrue(service.isStreaming());
        assertEquals(60000, service.getDuration());
        assertEquals(1, last(received, P + "broadcast.TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
        Intent state = last(received, P + "broadcast.STATE_CHANGED");
        assertEquals("Playing", state.getStringExtra(P + "extra.STATE"));
        assertEquals(2, state.getIntExtra(P + "extra.PLAYER_TYPE", 0));
        assertEquals(URIS[1], ((AudioItem) state.getParcelableExtra(P + "extra.CURRENT_ITEM")).uri);
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        service.seekTo(30000);
        ShadowLooper.idleMainLooper();
        assertEquals(30000, last(received, P + "broadcast.POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", 0));
        // A play request for the track that is already loaded resumes it from the 30000 ms seek
        // rather than restarting, hence the >= check.
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentPosition() >= 30000);

        send(service.getNextAction(), -1);
        assertEquals(2, service.currentTrackIndex);
        send(service.getPreviousAction(), -1);
        assertEquals(1, service.currentTrackIndex);
        assertTrue(service.isPlaying());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // Once the player is stopped, the position reads as -1.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals("Stopped", last(received, P + "broadcast.STATE_CHANGED").getStringExtra(P + "extra.STATE"));
    }

    /**
     * 61 seconds is one second past the registered 60000 ms duration, so the current track
     * completes.
     */
    private void playToTheEnd() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    }

    @Test
    public void anEndedTrackMovesOnAsTheRepeatModeSays() {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 1);
        playToTheEnd();
        // With the default repeat mode, the end of track 1 moves on to track 2, and the end of the
        // last track stops playback.
        assertEquals(2, service.currentTrackIndex);
        assertTrue(service.isPlaying());
        playToTheEnd();
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        playToTheEnd();
        // ALL_TRACKS wraps from the last index, 2, back to 0, while ONE_TRACK replays index 0.
        assertEquals(0, service.currentTrackIndex);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        playToTheEnd();
        assertEquals(0, service.currentTrackIndex);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aFailingDataSourceAnswersError() {
        // The shadow player throws this IOException from setDataSource for track 0; the service
        // answers by stopping and broadcasting the exception's message.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URIS[0]), new IOException("unreachable"));
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        assertTrue(service.isStopped());
        assertEquals("unreachable", last(received, P + "broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void aCachedEpisodePlaysFromItsFile() throws Exception {
        cacheService.switchCache("player.dat");
        // An empty file is enough, because the shadow player only needs media info registered for
        // its absolute path.
        File file = new File(cacheService.getCacheDirectory(), "two.mp3");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));

        service.setPlaylist(playlist);
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        // The file exists, but the cache has not yet mapped the URI to it, so the first play still
        // streams.
        assertFalse(service.isPlayingFromCache());
        AudioCacheService.getCache("player.dat").setFilePath(URIS[1], file.getAbsolutePath());
        cacheService.setPinned(URIS[1], true);
        // The cache maps and pins the file, and the playlist is marked changed before the second
        // play request for the same index, which now plays from the cached file instead of
        // streaming.
        service.setPlaylistChanged(true);
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertTrue(service.isPlayingFromCache());
        assertFalse(service.isStreaming());
    }

    @Test
    public void playingWithTheCacheKeepsTheItemsStateAndPosition() {
        cacheService.switchCache("player.dat");
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 1);
        // While an item is streaming, the cache records progress as -1; a pause stores the real
        // position, here at least 5000 after 5 seconds of clock.
        assertEquals(CacheItem.CacheState.STREAMING, cacheService.getStatus(URIS[1]));
        assertEquals(-1, cacheService.getProgress(URIS[1]));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        send(service.getPauseAction(), -1);
        assertEquals(CacheItem.CacheState.PAUSED, cacheService.getStatus(URIS[1]));
        int paused = cacheService.getProgress(URIS[1]);
        assertTrue(paused >= 5000);
        send(service.getStopAction(), -1);
        assertEquals(CacheItem.CacheState.STOPPED, cacheService.getStatus(URIS[1]));

        // A play request without SEEK_TO resumes where the cache says.
        send(service.getPlayAction(), 1);
        assertTrue(service.getCurrentPosition() >= paused);
        assertEquals(CacheItem.CacheState.STREAMING, cacheService.getStatus(URIS[1]));
    }

    @Test
    public void theItemThePlayerLeavesIsStoppedInTheCache() {
        cacheService.switchCache("player.dat");
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        // Switching from track 0 to track 1 marks track 0 as stopped in the cache, and next,
        // previous and a natural track end each do the same for the track being left.
        send(service.getPlayAction(), 1);
        assertEquals(CacheItem.CacheState.STOPPED, cacheService.getStatus(URIS[0]));
        send(service.getNextAction(), -1);
        assertEquals(CacheItem.CacheState.STOPPED, cacheService.getStatus(URIS[1]));
        send(service.getPreviousAction(), -1);
        assertEquals(CacheItem.CacheState.STOPPED, cacheService.getStatus(URIS[2]));
        playToTheEnd();
        assertEquals(CacheItem.CacheState.STOPPED, cacheService.getStatus(URIS[1]));
        assertEquals(CacheItem.CacheState.STREAMING, cacheService.getStatus(URIS[2]));
    }

    @Test
    public void aPlayRequestForAnotherListWaitsForTheManagerToLoadIt() throws Exception {
        // The playlist is saved to waiting.json so that the manager's LOAD request, wrapped below
        // in a PendingIntent, has a file to read.
        new Playlist.PlaylistStore(playlist).save(app, "waiting.json");
        Intent load = new Intent("com.mivorio.dev459376.app973202.Podcast_1580844041_99e7bb8072.PlaylistManager.action.LOAD",
                null, app, Podcast_1580844041_99e7bb8072_PlaylistManager.class)
                .putExtra("com.mivorio.dev459376.app973202.PlaylistManager.extra.FILENAME", "waiting.json");
        // The play request names a playlist id and carries a load intent; because the service has
        // no playlist yet, it stays stopped instead of playing.
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 2)
                .putExtra(P + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        assertTrue(service.isStopped());

        // Only after the manager service started by the pending intent runs and loads the list
        // does the service begin playing track 2 of it. await polls because this happens
        // asynchronously.
        TestServices.startNext(Podcast_1580844041_99e7bb8072_PlaylistManager.class);
        await(service::isPlaying);
        assertEquals(2, service.currentTrackIndex);
        assertTrue(playlist.isSameAs(service.getPlaylist()));
        assertTrue(has(received, P + "broadcast.NOW_PLAYING_TEXT_CHANGED"));
    }
}
