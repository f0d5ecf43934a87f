/*
 * Tests the playlist manager service by building it with an EXPAND, SAVE or LOAD Intent and
 * running one start command. The test then waits for the broadcasts it sends and reads the
 * manager's static current playlist. setUp seeds that current playlist with a fixed id and detail
 * class, which expanding keeps. The tests check that expanding builds items from the resource
 * arrays and saves them, that save followed by load gives back an equal list, the status carried
 * by the not-loaded and error broadcasts, and the status queries that read stored preferences.
 */
package com.mivorio.dev459376.app973202;

import static com.mivorio.dev459376.app973202.TestServices.await;
import static com.mivorio.dev459376.app973202.TestServices.has;
import static com.mivorio.dev459376.app973202.TestServices.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The action and broadcast names carry the podcast prefix; the extras use the shorter
     * PlaylistManager prefix.
     */
    private static final String ACTIONS = "com.mivorio.dev459376.app973202.Podcast_1580844041_99e7bb8072.PlaylistManager.";
    private static final String EXTRAS = "com.mivorio.dev459376.app973202.PlaylistManager.extra.";
    private static final String FILE = "Podcast_1580844041_99e7bb8072_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> received;

    @Before
    public void setUp() throws Exception {
        TestServices.reset();
        received = TestServices.record(ACTIONS + "broadcast.PLAYLIST_EXPANDED", ACTIONS + "broadcast.PLAYLIST_SAVED",
                ACTIONS + "broadcast.PLAYLIST_LOADED", ACTIONS + "broadcast.PLAYLIST_NOT_LOADED", ACTIONS + "broadcast.ERROR");
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Podcast_1580844041_99e7bb8072/podcast_playlist_0";
        builder.detailClassName = "com.mivorio.dev459376.app973202.Podcast_1580844041_99e7bb8072_Episode";
        // Every test starts from this current playlist, whose id and detail class survive
        // expanding and a save/load round trip.
        Podcast_1580844041_99e7bb8072_PlaylistManager.setCurrentPlaylist(builder.build());
    }

    /**
     * The Intent is given to the built service, so SAVE works even though its Intent names no
     * component.
     */
    private void run(Intent intent) {
        Robolectric.buildService(Podcast_1580844041_99e7bb8072_PlaylistManager.class, intent).create().startCommand(0, 1);
    }

    /**
     * The array resource ids tell the manager where to read track files, titles, descriptions and
     * types, and save decides whether a PLAYLIST_SAVED broadcast follows expanding.
     */
    private Intent expandIntent(boolean save) {
        return new Intent(ACTIONS + "action.EXPAND", null, app, Podcast_1580844041_99e7bb8072_PlaylistManager.class)
                .putExtra(EXTRAS + "FILES_RES_ID", R.array.Podcast_1580844041_99e7bb8072_track_files)
                .putExtra(EXTRAS + "TITLES_RES_ID", R.array.Podcast_1580844041_99e7bb8072_track_titles)
                .putExtra(EXTRAS + "DESCRIPTIONS_RES_ID", R.array.Podcast_1580844041_99e7bb8072_track_descriptions)
                .putExtra(EXTRAS + "TRACK_TYPES_RES_ID", R.array.Podcast_1580844041_99e7bb8072_track_types)
                .putExtra(EXTRAS + "FILENAME", FILE)
                .putExtra(EXTRAS + "SAVE_AFTER_EXPANDING", save);
    }

    private Intent loadIntent(String file, long maxAge) {
        return new Intent(ACTIONS + "action.LOAD", null, app, Podcast_1580844041_99e7bb8072_PlaylistManager.class)
                .putExtra(EXTRAS + "FILENAME", file).putExtra(EXTRAS + "MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void expandBuildsTheListFromTheArraysAndSavesIt() throws Exception {
        run(expandIntent(true));
        // The wait is on PLAYLIST_SAVED, and PLAYLIST_EXPANDED must already have arrived by then.
        await(() -> has(received, ACTIONS + "broadcast.PLAYLIST_SAVED"));
        assertTrue(has(received, ACTIONS + "broadcast.PLAYLIST_EXPANDED"));
        Playlist list = Podcast_1580844041_99e7bb8072_PlaylistManager.getCurrentPlaylist();
        String[] files = app.getResources().getStringArray(R.array.Podcast_1580844041_99e7bb8072_track_files);
        assertEquals(files.length, list.size());
        assertEquals(files[0], list.getUri(0));
        assertEquals(app.getResources().getStringArray(R.array.Podcast_1580844041_99e7bb8072_track_titles)[1], list.getItem(1).title);
        assertTrue(list.getItem(2).type.isLiveStream());
        assertEquals("Podcast_1580844041_99e7bb8072/podcast_playlist_0", list.id);
        assertTrue(app.getFileStreamPath(FILE).exists());
        // Once the work is done, both status queries are false again.
        assertFalse(Podcast_1580844041_99e7bb8072_PlaylistManager.isLoadingOrExpanding(app));
        assertFalse(Podcast_1580844041_99e7bb8072_PlaylistManager.isSavingOrExpanding(app));
    }

    @Test
    public void saveThenLoadGivesAnEqualList() throws Exception {
        run(expandIntent(false));
        await(() -> has(received, ACTIONS + "broadcast.PLAYLIST_EXPANDED"));
        Playlist expanded = Podcast_1580844041_99e7bb8072_PlaylistManager.getCurrentPlaylist();
        // Index 1 is set before saving, so the loaded list must restore it rather than default to
        // the first item.
        expanded.setCurrentIndex(1);
        run(new Intent(ACTIONS + "action.SAVE").putExtra(EXTRAS + "FILENAME", FILE));
        await(() -> has(received, ACTIONS + "broadcast.PLAYLIST_SAVED"));

        run(loadIntent(FILE, 60000));
        await(() -> has(received, ACTIONS + "broadcast.PLAYLIST_LOADED"));
        Playlist loaded = Podcast_1580844041_99e7bb8072_PlaylistManager.getCurrentPlaylist();
        // Loading replaces the current playlist with a new object whose items, index, detail class
        // and repeat mode equal the saved ones.
        assertTrue(loaded != expanded);
        assertEquals(expanded.id, last(received, ACTIONS + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRAS + "PLAYLIST_ID"));
        assertEquals(expanded.items, loaded.items);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(expanded.detailClassName, loaded.detailClassName);
        assertEquals(expanded.repeatMode, loaded.repeatMode);
    }

    @Test
    public void staleMissingAndUnnamedFilesAreNotLoaded() throws Exception {
        run(expandIntent(true));
        await(() -> has(received, ACTIONS + "broadcast.PLAYLIST_SAVED"));
        // Sleeping 20 ms makes the saved file older than the 10 ms maximum age passed to the load,
        // so it is reported as STALE.
        Thread.sleep(20);
        run(loadIntent(FILE, 10));
        await(() -> has(received, ACTIONS + "broadcast.PLAYLIST_NOT_LOADED"));
        assertEquals("STALE", last(received, ACTIONS + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRAS + "STATUS"));

        // Clearing received lets has and last see only the broadcast that answers the next load.
        received.clear();
        run(loadIntent("none.json", 0));
        await(() -> has(received, ACTIONS + "broadcast.PLAYLIST_NOT_LOADED"));
        assertEquals("NOT_FOUND", last(received, ACTIONS + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRAS + "STATUS"));
        assertFalse(has(received, ACTIONS + "broadcast.PLAYLIST_LOADED"));

        // A load with an empty file name is answered with an ERROR broadcast of status
        // ERROR_LOADING, not with PLAYLIST_NOT_LOADED.
        run(loadIntent("", 0));
        await(() -> has(received, ACTIONS + "broadcast.ERROR"));
        assertEquals("ERROR_LOADING", last(received, ACTIONS + "broadcast.ERROR").getStringExtra(EXTRAS + "STATUS"));
    }

    @Test
    public void statusQueriesReadTheStoredStatus() {
        // The status queries read the STATUS key from preferences named after the manager; writing
        // it directly exercises them without running the service.
        String prefs = "com.mivorio.dev459376.app973202.Podcast_1580844041_99e7bb8072.PlaylistManager";
        assertFalse(Podcast_1580844041_99e7bb8072_PlaylistManager.isLoadingOrExpanding(app));
        // EXPANDING counts for all three queries, while LOADING counts only for
        // isLoadingOrExpanding.
        app.getSharedPreferences(prefs, 0).edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(Podcast_1580844041_99e7bb8072_PlaylistManager.isLoadingOrExpanding(app));
        assertTrue(Podcast_1580844041_99e7bb8072_PlaylistManager.isSavingOrExpanding(app));
        assertTrue(Podcast_1580844041_99e7bb8072_PlaylistManager.isExpanding(app));
        app.getSharedPreferences(prefs, 0).edit().putString("STATUS", "LOADING").commit();
        assertTrue(Podcast_1580844041_99e7bb8072_PlaylistManager.isLoadingOrExpanding(app));
        assertFalse(Podcast_1580844041_99e7bb8072_PlaylistManager.isSavingOrExpanding(app));
    }
}
