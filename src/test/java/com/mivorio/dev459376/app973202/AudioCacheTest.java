/*
 * Runs AudioCacheService and its worker services under Robolectric against a local HTTP server,
 * driving each step by hand. A request goes straight to onStartCommand, startNext runs the service
 * that request started, and await waits for a state or a recorded broadcast. Each server path
 * gives one outcome: a good episode, a wrong content type, a 404, a stalled body or a cut-off
 * body. The Hold latches pause a saver or an updater where it opens its file, so a test can cancel
 * or destroy it mid-work. The tests then check statuses, broadcasts, cached files on disk and the
 * saved map files.
 */
package com.mivorio.dev459376.app973202;

import static com.mivorio.dev459376.app973202.TestServices.await;
import static com.mivorio.dev459376.app973202.TestServices.has;
import static com.mivorio.dev459376.app973202.TestServices.last;
import static com.mivorio.dev459376.app973202.TestServices.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    private static final String P = "com.mivorio.dev459376.app973202.";
    /**
     * The body of every served episode. setUp fills it with 7s, so a downloaded file can be
     * compared with it byte for byte.
     */
    private static final byte[] AUDIO = new byte[5000];

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile.
     */
    private volatile String acceptSeen;
    /**
     * Holds back the rest of /slow.mp3; a test or tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private List<Intent> received;

    @Before
    public void setUp() throws Exception {
        TestServices.reset();
        Arrays.fill(AUDIO, (byte) 7);
        // Port 0 takes any free loopback port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/episode.mp3", exchange -> {
            acceptSeen = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        server.createContext("/page.html", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // Four bytes of HTML sent with an HTML content type, which the downloader refuses.
            exchange.sendResponseHeaders(200, 4);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("<p/>".getBytes());
            }
        });
        server.createContext("/missing.mp3", exchange -> {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Sends 1000 of the 5000 bytes and then stalls for up to 10 s, so the download
                // stays in DOWNLOADING until a cancel comes. Write errors after the client has
                // left are ignored.
                out.write(AUDIO, 0, 1000);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(AUDIO, 1000, AUDIO.length - 1000);
            } catch (Exception ignored) {
            }
        });
        server.createContext("/cut.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Length 0 selects chunked encoding. The handler throws after 1000 bytes, so the body
            // never completes.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(AUDIO, 0, 1000);
            exchange.getResponseBody().flush();
            throw new java.io.IOException("cut off");
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // Every action the tests look for, from the cache service and its downloader, saver and
        // updater. received lists those broadcasts for has and last to search.
        received = TestServices.record(P + "AudioCache.broadcast.DOWNLOADED", P + "AudioCache.broadcast.DOWNLOADING",
                P + "AudioCache.broadcast.ERROR", P + "AudioCache.broadcast.ALREADY_IN_CACHE",
                P + "AudioCache.broadcast.SAVED", P + "AudioCache.broadcast.LOADED", P + "AudioCache.broadcast.DELETED",
                P + "FileDownloader.broadcast.DOWNLOADING", P + "FileDownloader.broadcast.PROGRESS",
                P + "FileDownloader.broadcast.DOWNLOADED", P + "FileDownloader.broadcast.CANCELLED",
                P + "FileDownloader.broadcast.ERROR", P + "AudioCacheSaver.broadcast.CANCELLED",
                P + "AudioCacheSaver.broadcast.ERROR", P + "AudioCacheUpdater.broadcast.CANCELLED");
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // Reaches the service instance through its binder's weak reference. controller keeps the
        // service alive, so get() is not null here.
        service = (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(new Intent())).serviceReference.get();
    }

    @After
    public void tearDown() {
        // Frees any /slow.mp3 handler still waiting, so the server can stop at once.
        release.countDown();
        server.stop(0);
        controller.destroy();
    }

    private void download(String uri, PendingIntent playIntent) {
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", uri);
        if (playIntent != null) {
            intent.putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", playIntent);
        }
        // Every call uses start id 1; tests that need later ids call onStartCommand themselves.
        service.onStartCommand(intent, 0, 1);
    }

    private void downloadFully(String uri) throws Exception {
        download(uri, null);
        startNext(FileDownloader.class);
        // Returns only once the service's map shows DOWNLOADED for the uri.
        await(() -> service.getStatus(uri) == CacheItem.CacheState.DOWNLOADED);
    }

    @Test
    public void downloadFetchesTheEpisodeIntoThePinnedCache() throws Exception {
        String uri = base + "/episode.mp3";
        PendingIntent play = PendingIntent.getActivity(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        download(uri, play);
        // Before the downloader runs, the request has only queued the uri.
        assertEquals(CacheItem.CacheState.QUEUED, service.getStatus(uri));
        startNext(FileDownloader.class);
        await(() -> has(received, P + "AudioCache.broadcast.DOWNLOADED"));

        assertTrue(has(received, P + "FileDownloader.broadcast.DOWNLOADING"));
        assertTrue(has(received, P + "FileDownloader.broadcast.PROGRESS"));
        // The last progress broadcast reports all 5000 bytes.
        assertEquals(AUDIO.length, last(received, P + "FileDownloader.broadcast.PROGRESS").getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals("audio/*", acceptSeen);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(uri));
        assertTrue(service.isDownloaded(uri));
        File file = new File(service.getFilePath(uri));
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertTrue(Arrays.equals(AUDIO, Files.readAllBytes(file.toPath())));
        // The AUTOPLAY pending intent was sent once the download finished, starting the "play"
        // activity.
        assertEquals("play", shadowOf(app).getNextStartedActivity().getAction());

        // The same URI again is answered from the cache.
        download(uri, null);
        await(() -> has(received, P + "AudioCache.broadcast.ALREADY_IN_CACHE"));
        // A second request for a downloaded uri starts no downloader. It moves the status to READY
        // and ends the service's foreground state.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(CacheItem.CacheState.READY, service.getStatus(uri));
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void unacceptableContentAndHttpFailuresEndInError() throws Exception {
        String page = base + "/page.html";
        download(page, null);
        startNext(FileDownloader.class);
        await(() -> service.getStatus(page) == CacheItem.CacheState.ERROR);
        assertEquals("Unacceptable content-type.", last(received, P + "AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        // A refused download leaves no file at the cache path.
        assertFalse(new File(service.getFilePath(page)).exists());

        String missing = base + "/missing.mp3";
        download(missing, null);
        startNext(FileDownloader.class);
        await(() -> service.getStatus(missing) == CacheItem.CacheState.ERROR);
        Intent error = last(received, P + "AudioCache.broadcast.ERROR");
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        // The error broadcast carries the failing uri and a message naming the HTTP status.
        assertEquals(missing, error.getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void aDownloadCutOffHalfWayLeavesNoFile() throws Exception {
        String cut = base + "/cut.mp3";
        download(cut, null);
        startNext(FileDownloader.class);
        await(() -> service.getStatus(cut) == CacheItem.CacheState.ERROR);
        // A body that breaks off after 1000 bytes ends in ERROR, with its partial file removed.
        assertFalse(new File(service.getFilePath(cut)).exists());
    }

    @Test
    public void cancelDuringADownloadEndsCancelled() throws Exception {
        String uri = base + "/slow.mp3";
        download(uri, null);
        ServiceController<FileDownloader> downloader = startNext(FileDownloader.class);
        // The server is stalled on release at this point, so the cancel lands mid-body.
        await(() -> service.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);
        service.cancelDownload(uri);
        // cancelDownload starts a cancel intent for the downloader. The test delivers it by hand
        // with start id 2, then destroys the downloader.
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        downloader.destroy();
        // Lets the server finish the body. The cancelled download still ends CANCELLED, with its
        // file removed and no DOWNLOADED broadcast.
        release.countDown();
        await(() -> service.getStatus(uri) == CacheItem.CacheState.CANCELLED);
        await(() -> !new File(service.getFilePath(uri)).exists());
        assertFalse(has(received, P + "FileDownloader.broadcast.DOWNLOADED"));
    }

    @Test
    public void aCancelOfEveryDownloadNeedsNoExtrasAndNoCancelIsTakenForADownload() throws Exception {
        String uri = base + "/slow.mp3";
        download(uri, null);
        ServiceController<FileDownloader> downloader = startNext(FileDownloader.class);
        await(() -> service.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        // The first cancel, start id 2, names a uri that is not downloading; the second, id 3,
        // carries no extras at all.
        downloader.get().onStartCommand(new Intent(cancel).putExtra(P + "extra.FROM_URI", base + "/other.mp3"), 0, 2);
        downloader.get().onStartCommand(cancel, 0, 3);
        release.countDown();
        // The downloader's last stopSelf uses id 3, the newest command. The main looper is then
        // idled so its broadcasts reach received.
        await(() -> shadowOf(downloader.get()).getStopSelfId() == 3);
        ShadowLooper.idleMainLooper();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getStatus(uri));
        // The extra-less cancel is not read as a broken download request, so no ERROR is
        // broadcast.
        assertFalse(has(received, P + "FileDownloader.broadcast.ERROR"));
    }

    /** Holds the worker of a saver or updater where it opens the cache file ("in" or "out"). */
    static final class Hold {
        /**
         * Static and volatile because Robolectric builds the held service and its work runs on
         * another thread, so the test can't hand it values directly.
         */
        static volatile String at;
        static volatile CountDownLatch reached;
        static volatile CountDownLatch released;

        /**
         * Call this before starting the service; it arms fresh latches for one stop point.
         */
        static void set(String where) {
            at = where;
            reached = new CountDownLatch(1);
            released = new CountDownLatch(1);
        }

        static void here(String where) {
            // False while at is still null or names the other point, so the worker passes straight
            // through.
            if (!where.equals(at)) return;
            reached.countDown();
            try {
                // Waits at most 10 s, so a failed test cannot hang the worker forever.
                released.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static class HeldSaver extends AudioCacheSaver {
        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
            Hold.here("out");
            return super.openFileOutput(name, mode);
        }
    }

    public static class HeldUpdater extends AudioCacheUpdater {
        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            Hold.here("in");
            return super.openFileInput(name);
        }

        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
            Hold.here("out");
            return super.openFileOutput(name, mode);
        }
    }

    @Test
    public void aSaveCancelledOrDestroyedMidwayEndsCancelledAndTheCancelIsNoSave() throws Exception {
        // Registers an empty in-memory map under held.dat, which is the map the saver writes.
        AudioCacheService.putCache("held.dat", new AudioCacheMap());
        Intent save = new Intent(app, HeldSaver.class).putExtra(P + "extra.FILENAME", "held.dat");
        Hold.set("out");
        ServiceController<HeldSaver> saver = Robolectric.buildService(HeldSaver.class, save).create().startCommand(0, 1);
        assertTrue(Hold.reached.await(10, TimeUnit.SECONDS));
        // The cancel arrives as command 2 while the saver is paused before writing, and the
        // saver's final stopSelf uses id 2.
        saver.get().onStartCommand(new Intent(P + "AudioCacheSaver.action.CANCEL"), 0, 2);
        Hold.released.countDown();
        await(() -> shadowOf(saver.get()).getStopSelfId() == 2);
        // Idling the main looper delivers the queued local broadcasts before they are checked.
        ShadowLooper.idleMainLooper();
        assertTrue(has(received, P + "AudioCacheSaver.broadcast.CANCELLED"));
        assertFalse(has(received, P + "AudioCacheSaver.broadcast.ERROR"));

        received.clear();
        Hold.set("out");
        ServiceController<HeldSaver> destroyed = Robolectric.buildService(HeldSaver.class, save).create().startCommand(0, 1);
        assertTrue(Hold.reached.await(10, TimeUnit.SECONDS));
        // Destroying the service while it is paused also cancels the save, and no held.dat is left
        // behind.
        destroyed.destroy();
        Hold.released.countDown();
        await(() -> has(received, P + "AudioCacheSaver.broadcast.CANCELLED"));
        assertFalse(app.getFileStreamPath("held.dat").exists());
    }

    @Test
    public void anUpdaterDestroyedWhileLoadingOrSavingEndsCancelledAndKeepsTheFile() throws Exception {
        AudioCacheMap old = new AudioCacheMap();
        old.setStatus("old", CacheItem.CacheState.PAUSED);
        // Writes a map file whose only entry is old, marked PAUSED, which is the state each
        // destroyed update must keep.
        old.save(app, "held.dat", new CancelFlag());
        Intent set = new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app, HeldUpdater.class)
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "held.dat").putExtra(P + "extra.KEY", "new")
                .putExtra(P + "extra.PATH", "/new.mp3");
        // Runs the same destroy twice: once while the updater is paused before reading the map
        // file, and once before writing it.
        for (String where : new String[] {"in", "out"}) {
            received.clear();
            Hold.set(where);
            ServiceController<HeldUpdater> updater = Robolectric.buildService(HeldUpdater.class, set).create().startCommand(0, 1);
            assertTrue(Hold.reached.await(10, TimeUnit.SECONDS));
            updater.destroy();
            Hold.released.countDown();
            await(() -> has(received, P + "AudioCacheUpdater.broadcast.CANCELLED"));
            AudioCacheMap kept = new AudioCacheMap();
            kept.load(app, "held.dat", new CancelFlag());
            assertEquals(CacheItem.CacheState.PAUSED, kept.getStatus("old"));
            // The file is unchanged: new was never added, so it reads back as NONE.
            assertEquals(CacheItem.CacheState.NONE, kept.getStatus("new"));
        }
    }

    @Test
    public void saveAndLoadRoundTripTheCacheFile() throws Exception {
        // Makes roundtrip.dat the current cache and runs its loader first, so the download lands
        // in that map.
        service.switchCache("roundtrip.dat");
        startNext(AudioCacheLoader.class);
        String uri = base + "/episode.mp3";
        downloadFully(uri);

        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "roundtrip.dat"), 0, 2);
        startNext(AudioCacheSaver.class);
        await(() -> has(received, P + "AudioCache.broadcast.SAVED"));
        assertTrue(app.getFileStreamPath("roundtrip.dat").exists());

        // Changes the in-memory status so the load has to restore DOWNLOADED from the file.
        service.setStatus(uri, CacheItem.CacheState.ERROR);
        service.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "roundtrip.dat"), 0, 3);
        startNext(AudioCacheLoader.class);
        await(() -> has(received, P + "AudioCache.broadcast.LOADED"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(uri));
        assertTrue(service.isDownloaded(uri));
    }

    @Test
    public void loadingAMissingCacheFileReportsAnError() throws Exception {
        // No none.dat exists, so the loader answers ERROR and never LOADED.
        service.switchCache("none.dat");
        startNext(AudioCacheLoader.class);
        await(() -> has(received, P + "AudioCache.broadcast.ERROR"));
        assertFalse(has(received, P + "AudioCache.broadcast.LOADED"));
    }

    @Test
    public void switchCacheSavesTheOldMapAndPreloadCacheMergesAndDeletesIt() throws Exception {
        service.switchCache("older.dat");
        startNext(AudioCacheLoader.class);
        String uri = base + "/episode.mp3";
        downloadFully(uri);

        // Switching saves the old map to older.dat and then loads current.dat. That file does not
        // exist, so the load answers ERROR, and the new map has no entry for the uri.
        service.switchCache("current.dat");
        startNext(AudioCacheSaver.class);
        startNext(AudioCacheLoader.class);
        await(() -> app.getFileStreamPath("older.dat").exists() && has(received, P + "AudioCache.broadcast.ERROR"));
        assertEquals(CacheItem.CacheState.NONE, service.getStatus(uri));

        // Preloading merges older.dat into the current map, reports LOADED with that file name and
        // then deletes the file.
        service.preloadCache("older.dat");
        startNext(AudioCacheLoader.class);
        await(() -> has(received, P + "AudioCache.broadcast.LOADED"));
        assertEquals("older.dat", last(received, P + "AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(service.isDownloaded(uri));
        await(() -> !app.getFileStreamPath("older.dat").exists());
        // With older.dat gone, a second preload starts no loader.
        service.preloadCache("older.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void deleteRemovesTheCachedFileInTheBackground() throws Exception {
        String uri = base + "/episode.mp3";
        downloadFully(uri);
        File file = new File(service.getFilePath(uri));
        // The delete runs in the background. Afterwards the file is gone, and the uri is READY but
        // no longer downloaded.
        service.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", uri), 0, 2);
        await(() -> has(received, P + "AudioCache.broadcast.DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(uri));
        assertEquals(CacheItem.CacheState.READY, service.getStatus(uri));
    }

    @Test
    public void aFileThatCannotBeDeletedAnswersError() throws Exception {
        String uri = base + "/episode.mp3";
        // A directory that holds a child can't be deleted, so using it as the uri's file path
        // makes the delete fail.
        File stuck = new File(service.getCacheDirectory(), "stuck");
        assertTrue(new File(stuck, "inside").mkdirs());
        service.switchCache("stuck.dat");
        // Pins the uri and points its cache entry at the directory before deleting it.
        service.setPinned(uri, true);
        AudioCacheService.getCache("stuck.dat").setFilePath(uri, stuck.getAbsolutePath());
        service.deleteCachedFile(uri);
        await(() -> has(received, P + "AudioCache.broadcast.ERROR"));
        assertEquals(app.getString(R.string.unable_to_delete_file, stuck.getAbsolutePath()),
                last(received, P + "AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        // After the failed delete, the uri still counts as downloaded.
        assertTrue(service.isDownloaded(uri));
    }

    @Test
    public void aDownloadForACacheNoLongerCurrentIsWrittenIntoItsFile() throws Exception {
        service.switchCache("left.dat");
        startNext(AudioCacheLoader.class);
        String uri = base + "/episode.mp3";
        download(uri, null);
        // Captures the downloader intent for left.dat before the switch makes now.dat current.
        Intent downloadIntent = shadowOf(app).getNextStartedService();

        service.switchCache("now.dat");
        startNext(AudioCacheSaver.class);
        startNext(AudioCacheLoader.class);
        // The download runs only after the switch, and its updater then writes into left.dat.
        Robolectric.buildService(FileDownloader.class, downloadIntent).create().startCommand(0, 1);
        await(() -> has(received, P + "FileDownloader.broadcast.DOWNLOADED"));
        startNext(AudioCacheUpdater.class);
        await(() -> has(received, P + "AudioCache.broadcast.DOWNLOADED"));

        AudioCacheMap saved = new AudioCacheMap();
        saved.load(app, "left.dat", new CancelFlag());
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getStatus(uri));
        assertTrue(saved.isDownloaded(uri));
        assertTrue(new File(saved.getFilePath(uri)).exists());
        // left.dat holds the finished download with an existing file, while the current map never
        // saw the uri.
        assertEquals(CacheItem.CacheState.NONE, service.getStatus(uri));
    }
}
