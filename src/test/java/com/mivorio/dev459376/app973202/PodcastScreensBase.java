/*
 * setUp must run in order: clear process-wide state, start the HTTP server on a free port, then
 * register media info for the three URIs it serves. Only after that are the two services created
 * and wired to the app's binds. Tests call saveFreshPlaylist before open, because the screen reads
 * the saved file when it is created. After any change to the adapter, tests call layout again
 * before reading rows. tearDown opens the latch before stopping the server, so a slow download
 * held mid-body can finish.
 */
package com.mivorio.dev459376.app973202;

import static com.mivorio.dev459376.app973202.TestServices.settle;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * What the podcast screens' tests share: an HTTP server on this machine serving the episodes and a
 * stream's status page, a saved playlist of them, the two services the screens bind, and the list
 * screen as the app starts it.
 */
abstract class PodcastScreensBase {

    /**
     * Prefix for the app's class names, actions and extra keys.
     */
    static final String P = "com.mivorio.dev459376.app973202.";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the slow.mp3 response partway through. It opens only once, so every later request in
     * the same test gets the full body at once.
     */
    final CountDownLatch release = new CountDownLatch(1);
    HttpServer server;
    String[] uris;
    AudioCacheService cacheService;
    AudioService audioService;
    ActivityController<Podcast_1580844041_99e7bb8072> controller;
    Podcast_1580844041_99e7bb8072 screen;
    RecyclerView list;

    @Before
    public void setUp() throws Exception {
        // This must come first, so no receiver or cache left by an earlier test sees this test's
        // broadcasts.
        TestServices.reset();
        // Marks external storage as mounted, so code that checks its state finds it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port; the chosen port is read back into the URIs
        // below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/one.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 3000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[3000]);
            }
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The response declares 3,000,000 bytes and sends 2,200,000 of them. It then waits up
            // to ten seconds for the latch before sending the last 800,000, so the total matches
            // the declared length.
            exchange.sendResponseHeaders(200, 3000000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[2200000]);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[800000]);
            } catch (Exception ignored) {
            }
        });
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>12,1,40,100,9,128,Live Song</body></html>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // No handler is registered for /live, so a request for it gets the server's 404. The
        // player side uses only the media info registered below.
        uris = new String[] {base + "/one.mp3", base + "/slow.mp3", base + "/live"};
        for (String uri : uris) {
            // ShadowMediaPlayer needs media info for each data source it is asked to prepare. Each
            // URI is given 60 s of playback and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        // Both services are created here, before any screen, so the screen's binds connect to
        // these instances.
        cacheService = TestServices.bindable(AudioCacheService.class, P + "AudioCache.action.START");
        audioService = TestServices.bindable(AudioService.class, P + "audio.action.START");
        // Starts recorded while the services were being created are dropped, so startAll never
        // delivers them.
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown() {
        // The latch is opened before the stop, so a handler waiting on it returns instead of
        // holding its thread.
        release.countDown();
        server.stop(0);
        // controller stays null in tests that never open the screen.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Saves the list the screen loads: its three episodes served from this machine. */
    void saveFreshPlaylist() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Podcast_1580844041_99e7bb8072/podcast_playlist_0", null);
        builder.detailClassName = P + "Podcast_1580844041_99e7bb8072_Episode";
        // The arrays are parallel: URIs, titles, descriptions and types by row. Row 2 is the live
        // stream.
        Playlist playlist = builder.build(uris, new String[] {"Local one", "Local slow", "Local live"},
                new String[] {"First", "Second", "Live"}, new String[] {"AUDIO", "AUDIO", "LIVE_STREAM"}).create();
        // The file name must match the one the screen loads, or open falls back to building the
        // list from the arrays.
        new Playlist.PlaylistStore(playlist).save(app, "Podcast_1580844041_99e7bb8072_playlist.json");
    }

    void open(int rows) throws Exception {
        // setup() runs the screen through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(Podcast_1580844041_99e7bb8072.class).setup();
        screen = controller.get();
        list = screen.findViewById(R.id.recycler);
        // The adapter fills only after the services have received their starts, so the wait passes
        // both of them to settle.
        settle(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows, cacheService, audioService);
        layout();
    }

    void layout() {
        // Robolectric lays nothing out by itself, so the RecyclerView has no children until it is
        // measured and laid out. A 2000 px height fits every row.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        ShadowLooper.idleMainLooper();
    }

    String row(int index, int view) {
        return ((TextView) list.getChildAt(index).findViewById(view)).getText().toString();
    }

    /** Long-presses the view and returns the titles of the context menu the screen shows. */
    List<String> contextMenu(View view) {
        // The long click must be handled, and the screen is expected to show its menu as an
        // AlertDialog.
        assertTrue(view.performLongClick());
        ShadowLooper.idleMainLooper();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) titles.add(menu.getAdapter().getItem(i).toString());
        return titles;
    }

    void choose(View view, String title) throws Exception {
        List<String> titles = contextMenu(view);
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertTrue(title + " in " + titles, titles.contains(title));
        // The click goes by position in the dialog's list, with no item view, so the index must
        // come from the same titles.
        menu.performItemClick(null, titles.indexOf(title), 0);
        // An always-true condition delivers once any starts the choice queued and idles the
        // looper.
        settle(() -> true, cacheService, audioService);
    }

    MenuItem option(Activity activity, int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The item comes from the toolbar's menu rather than the activity's options menu.
        return toolbar.getMenu().findItem(id);
    }
}
