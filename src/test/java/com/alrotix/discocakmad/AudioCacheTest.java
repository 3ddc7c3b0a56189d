/*
 * Robolectric tests of the audio cache service, driven through the screen's context menu and
 * through service intents, against a local HttpServer on a free port of 127.0.0.1. setUp clears
 * the static cache registry, mounts external storage and serves three paths: /song.mp3 as audio,
 * /page.mp3 as HTML, and /slow.mp3, which stalls halfway on two latches the test controls.
 * launch() opens the screen and points row 1's track at the server, status() reads a row's status
 * label and receive() collects local broadcasts. The tests check item state, pinning, files on
 * disk, broadcasts and saved cache files.
 */
package com.alrotix.discocakmad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * 3000 bytes whose values follow their index, so byte comparisons catch truncated or reordered
     * copies; (byte) i wraps every 256, e.g. i = 300 gives 44.
     */
    private static final byte[] SONG = new byte[3000];

    static {
        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) i;
        }
    }

    private HttpServer server;
    private String base;
    /**
     * The Accept header of each request to a path set up by serve(), so its size counts downloads
     * of /song.mp3 and /page.mp3 but not /slow.mp3.
     */
    private final List<String> accepts = new ArrayList<>();
    /** The slow track's server waits, after its first half, until the test lets it go on. */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Released by the test; the handler waits at most ten seconds for it, then sends the second
     * half anyway, because await just returns false on timeout.
     */
    private final CountDownLatch proceed = new CountDownLatch(1);
    private Host host;
    private ActivityController<Audio582159> screen;
    private RecyclerView list;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // The registry of caches is static: each test starts as a fresh process would.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio582159_cache.dat", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, read back when base is built below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/song.mp3", "audio/mpeg");
        serve("/page.mp3", "text/html; charset=utf-8");
        server.createContext("/slow.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // The declared length is 6000 bytes, both halves, so the client keeps reading
                // after the first 3000 arrive and the download stays in progress until proceed is
                // released.
                exchange.sendResponseHeaders(200, 2 * SONG.length);
                OutputStream body = exchange.getResponseBody();
                body.write(SONG);
                // Flushing before counting down means that once requested opens, the first half
                // has already been sent.
                body.flush();
                requested.countDown();
                try {
                    proceed.await(10, TimeUnit.SECONDS);
                }
                catch (InterruptedException e) {
                    // handle may throw only IOException, so an interrupt is wrapped in one.
                    throw new IOException(e);
                }
                body.write(SONG);
                body.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(String path, final String type) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
                exchange.getResponseHeaders().set("Content-Type", type);
                exchange.sendResponseHeaders(200, SONG.length);
                OutputStream body = exchange.getResponseBody();
                body.write(SONG);
                body.close();
            }
        });
    }

    /** Opens the screen with its remote track pointed at path on the test's server. */
    private String launch(String path) {
        host = new Host();
        screen = Robolectric.buildActivity(Audio582159.class).setup();
        host.run();
        service = host.service(AudioCacheService.class);
        list = (RecyclerView) screen.get().findViewById(R.id.recycler);
        ((AudioItem) ((AudioListAdapter) list.getAdapter()).getItem(1)).url = base + path;
        return base + path;
    }

    private String status(int row) {
        TextView status = (TextView) list.getChildAt(row).findViewById(R.id.track_row_status);
        // A hidden label counts as "", so an expected "" holds whether the label is hidden or
        // empty.
        return (status.getVisibility() == View.VISIBLE) ? status.getText().toString() : "";
    }

    private List<Intent> receive(String action) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter(action);
        // A filter matches only when it holds every category the intent carries, so the default
        // category is added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The list fills as broadcasts are delivered, so callers read it only after their action
        // has run.
        return received;
    }

    @Test
    public void downloadKeepsTheTrackAndSavesTheCache() throws Exception {
        String url = launch("/song.mp3");
        final NotificationManager notifications =
            (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        final List<Notification> shown = new ArrayList<>();
        IntentFilter progress = new IntentFilter("com.alrotix.discocakmad.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        // registered after the service's receiver, so it sees the notification that one posts
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The notification is read at each progress broadcast, so the last entry holds the
                // final progress, 3000 for the full track.
                shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        }, progress);
        List<Intent> downloaded = receive("com.alrotix.discocakmad.AudioCache.broadcast.DOWNLOADED");

        host.pickContextItem(list.getChildAt(1), 12);

        CacheItem item = service.getItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        // The kept file holds exactly the served bytes.
        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getPath(url)).toPath()));
        assertEquals("audio/*", accepts.get(0));
        assertEquals(SONG.length, shown.get(shown.size() - 1).extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(1, downloaded.size());
        assertEquals("Downloaded", status(1));
        // Row 0 is untouched by the download and shows no status.
        assertEquals("", status(0));
        // Read back from disk, so the pin has been saved to audio_cache.dat and not only kept in
        // memory.
        assertTrue(AudioCacheMap.load(host.app, "audio_cache.dat").getItem(url).pinned);

        // back on the screen, CacheSyncTask keeps the track pinned while its file is there
        screen.pause().stop().restart().resume();
        host.run();
        assertTrue(service.getItem(url).pinned);
        // The file must exist for the delete to return true.
        assertTrue(new File(service.getPath(url)).delete());
        screen.pause().stop().restart().resume();
        host.run();
        assertFalse(service.getItem(url).pinned);
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() {
        // Robolectric's player needs media info for each data source; every source here gets a
        // 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        String url = launch("/song.mp3");

        host.pickContextItem(list.getChildAt(1), 11);

        AudioService audio = host.service(AudioService.class);
        assertEquals(url, audio.getCurrentItem().url);
        assertTrue(audio.isPlaying());
        // played from the downloaded file, not streamed from the URL
        assertFalse(audio.isStreaming());

        // once kept, the track is played from its file again, with no second download
        host.pickContextItem(list.getChildAt(1), 17);
        host.pickContextItem(list.getChildAt(1), 11);
        assertTrue(audio.isPlaying());
        assertFalse(audio.isStreaming());
        // Both plays together made only one request to /song.mp3.
        assertEquals(1, accepts.size());
    }

    @Test
    public void downloadOfAKeptTrackLeavesTheForeground() {
        String url = launch("/song.mp3");
        host.pickContextItem(list.getChildAt(1), 12);

        host.pickContextItem(list.getChildAt(1), 12);

        // Nothing is left pending after the repeated pick, and the service has left the
        // foreground.
        assertFalse(service.isPending(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aTrackLeftQueuedIsDownloadedOnTheFirstOpen() throws Exception {
        launch("/song.mp3");
        String url = base + "/song.mp3";
        // the saved list points the row at the test's server, and the saved cache left it queued
        File saved = host.app.getFileStreamPath("Audio582159_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        json.getJSONArray("items").getJSONObject(1).put("url", url);
        Files.write(saved.toPath(), json.toString().getBytes("UTF-8"));
        // A fresh map holding one QUEUED entry is written over the audio_cache.dat the first
        // launch saved.
        AudioCacheMap journal = new AudioCacheMap(AudioCacheService.getCapacity(), null);
        journal.setStatus(url, CacheItem.CacheState.QUEUED);
        journal.save(host.app, "audio_cache.dat");

        // A new Host and a new screen read the edited playlist and cache files as a fresh start
        // would.
        host = new Host();
        Robolectric.buildActivity(Audio582159.class).setup();
        host.run();

        assertEquals(CacheItem.CacheState.DOWNLOADED, host.service(AudioCacheService.class).getItem(url).state);
    }

    @Test
    public void rewindOfTheBundledTrackLeavesItUntracked() {
        launch("/song.mp3");
        // Row 0's URL is that of the bundled track, which the server never serves.
        String url = ((AudioItem) ((AudioListAdapter) list.getAdapter()).getItem(0)).url;

        host.pickContextItem(list.getChildAt(0), 18);

        assertFalse(service.isTracked(url));
        assertEquals("", status(0));
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoFile() throws Exception {
        String url = launch("/slow.mp3");
        // host.background stays set while the server is stalled and is cleared before host.run()
        // lets the work finish.
        host.background = true;
        host.pickContextItem(list.getChildAt(1), 12);
        // True only if the handler sent its first half within ten seconds.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // Idling the main looper delivers pending updates, so the row's label is current.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Downloading", status(1));

        // The pick comes while the server is stalled; the second half is released only afterwards.
        host.pickContextItem(list.getChildAt(1), 13);
        proceed.countDown();
        host.background = false;
        host.run();

        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(url).state);
        // The cache directory is empty, so no partial file is left.
        assertEquals(0, new File(service.getCacheDirectory()).list().length);
        assertEquals("Cancelled", status(1));
    }

    @Test
    public void deleteRemovesTheFileAndUnpinsTheTrack() {
        String url = launch("/song.mp3");
        host.pickContextItem(list.getChildAt(1), 12);
        File file = new File(service.getPath(url));
        assertTrue(file.exists());
        List<Intent> deleted = receive("com.alrotix.discocakmad.AudioCache.broadcast.DELETED");

        host.pickContextItem(list.getChildAt(1), 19);

        assertFalse(file.exists());
        CacheItem item = service.getItem(url);
        // The item stays tracked, as READY and unpinned, rather than being removed.
        assertEquals(CacheItem.CacheState.READY, item.state);
        assertFalse(item.pinned);
        assertEquals(1, deleted.size());
        assertEquals(url, deleted.get(0).getStringExtra("com.alrotix.discocakmad.extra.FROM_URI"));
        assertEquals("Ready", status(1));

        // a delete that ends after the service is destroyed is still reported
        host.pickContextItem(list.getChildAt(1), 12);
        // The delete is started and the service destroyed before the main looper runs, so the
        // delete ends after onDestroy; idling the looper lets it finish and broadcast.
        service.deleteCache(url);
        service.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        // Two counts the earlier delete as well as this one.
        assertEquals(2, deleted.size());
    }

    @Test
    public void anHtmlReplyIsRefusedWithAnError() {
        String url = launch("/page.mp3");
        List<Intent> errors = receive("com.alrotix.discocakmad.AudioCache.broadcast.ERROR");

        host.pickContextItem(list.getChildAt(1), 12);

        assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
        // Nothing from the refused reply is kept on disk.
        assertEquals(0, new File(service.getCacheDirectory()).list().length);
        assertEquals(1, errors.size());
        // The message names the bare type: the served "text/html; charset=utf-8" is reported
        // without its charset.
        assertEquals(url + " sent text/html, not audio",
            errors.get(0).getStringExtra("com.alrotix.discocakmad.extra.ERROR_MESSAGE"));
        assertEquals("Error", status(1));
    }

    @Test
    public void startLoadsTheCacheAndMergesTheOldOneOnce() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Two saved caches exist before launch: the current audio_cache.dat and the old
        // Audio582159_cache.dat.
        journal(base + "/kept.mp3").save(app, "audio_cache.dat");
        journal(base + "/old.mp3").save(app, "Audio582159_cache.dat");

        launch("/song.mp3");

        assertTrue(service.isTracked(base + "/kept.mp3"));
        assertTrue(service.isTracked(base + "/old.mp3"));
        // Once merged, the old file is removed.
        assertFalse(app.getFileStreamPath("Audio582159_cache.dat").exists());

        // an old cache that turns up again is not merged a second time
        journal(base + "/again.mp3").save(app, "Audio582159_cache.dat");
        screen.pause().stop().restart().resume();
        host.run();
        assertFalse(service.isTracked(base + "/again.mp3"));
        // This time the old file is left where it is.
        assertTrue(app.getFileStreamPath("Audio582159_cache.dat").exists());
    }

    /**
     * Builds a cache map with the service's capacity and one READY entry for url, for tests to
     * save as a cache file.
     */
    private static AudioCacheMap journal(String url) {
        AudioCacheMap journal = new AudioCacheMap(AudioCacheService.getCapacity(), null);
        journal.setStatus(url, CacheItem.CacheState.READY);
        return journal;
    }

    @Test
    public void serviceIntentsDoTheJobsWithoutTheScreen() throws Exception {
        // No screen is opened; the service is reached through the Host alone.
        host = new Host();
        service = host.service(AudioCacheService.class);
        String url = base + "/song.mp3";

        host.app.startService(cacheAction("DOWNLOAD").putExtra("com.alrotix.discocakmad.extra.FROM_URI", url));
        host.run();
        File file = new File(service.getPath(url));
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);

        // Saved while the item is DOWNLOADED, so intents.dat records that state.
        host.app.startService(cacheAction("SAVE_CACHE").putExtra("com.alrotix.discocakmad.extra.FILENAME", "intents.dat"));
        host.run();
        host.app.startService(cacheAction("DELETE").putExtra("com.alrotix.discocakmad.extra.FROM_URI", url));
        host.run();
        assertFalse(file.exists());
        // The delete keeps the item, as READY.
        assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);

        // the file saved before the delete is read back and registered under its name
        host.app.startService(cacheAction("LOAD_CACHE").putExtra("com.alrotix.discocakmad.extra.FILENAME", "intents.dat"));
        host.run();
        assertEquals(CacheItem.CacheState.DOWNLOADED, AudioCacheService.getCache("intents.dat").getItem(url).state);
        // once loaded, the file can be loaded again
        journal(url).save(host.app, "intents.dat");
        host.app.startService(cacheAction("LOAD_CACHE").putExtra("com.alrotix.discocakmad.extra.FILENAME", "intents.dat"));
        host.run();
        // READY shows the second load replaced what the first one registered under that name.
        assertEquals(CacheItem.CacheState.READY, AudioCacheService.getCache("intents.dat").getItem(url).state);
    }

    private Intent cacheAction(String action) {
        // An explicit intent to the service, with an action of the prefix followed by the job's
        // name.
        return new Intent("com.alrotix.discocakmad.AudioCache.action." + action, null, host.app, AudioCacheService.class);
    }

    @Test
    public void aDownloadFinishedForAnotherCacheIsRecordedInItsFile() throws Exception {
        String url = launch("/slow.mp3");
        host.background = true;
        host.pickContextItem(list.getChildAt(1), 12);
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // another cache becomes the service's current one while the download runs
        service.selectCache("other_cache.dat", false);
        proceed.countDown();
        host.background = false;
        host.run();

        // The current cache is now other_cache.dat, so the service no longer tracks the track.
        assertFalse(service.isTracked(url));
        AudioCacheMap first = AudioCacheMap.load(host.app, "audio_cache.dat");
        assertEquals(CacheItem.CacheState.DOWNLOADED, first.getItem(url).state);
        assertTrue(first.getItem(url).pinned);
        // 6000 bytes, both halves, were written to the file the first cache records.
        assertEquals(2 * SONG.length, new File(first.getPath(url)).length());
    }
}
