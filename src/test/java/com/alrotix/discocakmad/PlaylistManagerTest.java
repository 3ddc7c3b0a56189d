/*
 * Tests the playlist manager, an intent service that the screen starts to load the saved list,
 * expand it again, save it or cancel, with Host running each start and waiting for its worker. On
 * a first launch there is no saved file, so the manager reports NOT_FOUND, expands a three-track
 * list and saves it as JSON; later launches load that file. A receiver registered in setUp
 * records, in order, the status carried by each NOT_LOADED broadcast, and the tests compare that
 * record as a string. status() reads the status the manager stored, and the file and the static
 * loaded playlist together show what a launch reused.
 */
package com.alrotix.discocakmad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The manager's action and broadcast names are built by appending to this prefix.
     */
    private static final String PREFIX = "com.alrotix.discocakmad.Audio582159.PlaylistManager.";

    private Host host;
    private File file;
    /** The statuses that the manager's NOT_LOADED broadcasts gave. */
    private final List<String> notLoaded = new ArrayList<>();

    @Before
    public void setUp() {
        host = new Host();
        // getFileStreamPath resolves the name inside the app's private files directory; the same
        // name goes in the FILENAME extra and the load intent below.
        file = host.app.getFileStreamPath("Audio582159_playlist.json");
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        // An IntentFilter matches only if it lists every category that the intent carries, so the
        // filter needs DEFAULT to match broadcasts that include it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered after new Host(), because Host discards the old
        // LocalBroadcastManager instance; a receiver added before that would never be called.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                notLoaded.add(intent.getStringExtra("com.alrotix.discocakmad.PlaylistManager.extra.STATUS"));
            }
        }, filter);
    }

    /**
     * setup() takes the screen through create, start and resume; host.run() then delivers the
     * manager starts and waits for each worker, because background is not set.
     */
    private ActivityController<Audio582159> launch() {
        ActivityController<Audio582159> controller = Robolectric.buildActivity(Audio582159.class).setup();
        host.run();
        return controller;
    }

    private PlaylistStatus status() {
        return Audio582159_PlaylistManager.readStatus(host.app);
    }

    private int rows(Audio582159 screen) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    @Test
    public void firstStartExpandsTheArraysAndSavesTheList() {
        Audio582159 screen = launch().get();
        assertEquals("[NOT_FOUND]", notLoaded.toString());
        assertEquals(3, rows(screen));
        assertTrue(file.exists());
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void aLaterStartLoadsTheSavedOrderAndCurrentTrack() {
        ActivityController<Audio582159> first = launch();
        first.get().findViewById(R.id.indicator_shuffle).performClick();
        first.get().findViewById(R.id.next).performClick();
        host.run();
        // The shuffle click and the next click changed both the order and the current index, so
        // matching them after a reload shows that they came from the file.
        Playlist saved = Audio582159_PlaylistManager.getLoadedPlaylist();
        List<Integer> order = new ArrayList<>(saved.order);
        int current = saved.getCurrentIndex();
        first.stop();
        host.run();

        // The static playlist is cleared so the second launch has to read the file; if notLoaded
        // still holds only the first NOT_FOUND, that load succeeded.
        Audio582159_PlaylistManager.setLoadedPlaylist(null);
        Audio582159 second = launch().get();
        Playlist loaded = Audio582159_PlaylistManager.getLoadedPlaylist();
        assertEquals("[NOT_FOUND]", notLoaded.toString());
        assertEquals(order, loaded.order);
        assertEquals(current, loaded.getCurrentIndex());
        assertEquals(3, rows(second));
    }

    @Test
    public void aStaleOrUnreadableFileIsExpandedAgain() throws Exception {
        launch();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Moving the written time back 25 hours makes the next launch report STALE and expand
        // again.
        json.put("written", System.currentTimeMillis() - 25L * 3600L * 1000L);
        write(json.toString());
        launch();

        // Invalid JSON leads to ERROR_LOADING; each broken file is expanded and saved again, so
        // the status ends as SAVED.
        write("{ not a playlist");
        Audio582159 screen = launch().get();
        assertEquals("[NOT_FOUND, STALE, ERROR_LOADING]", notLoaded.toString());
        assertEquals(3, rows(screen));
        assertEquals(PlaylistStatus.SAVED, status());
    }

    private void write(String text) throws IOException {
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
    }

    @Test
    public void refreshSpinsUntilTheListIsExpandedOrFails() {
        Audio582159 screen = launch().get();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        // Until host.run() the refresh start is only recorded, so the action view stays expanded;
        // it collapses once the work has ended.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, status());

        shadowOf(screen).clickMenuItem(R.id.refresh);
        // With no list to expand, the manager ends in ERROR_EXPANDING.
        Audio582159_PlaylistManager.setLoadedPlaylist(null);
        host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
    }

    @Test
    public void stoppingTheScreenSavesTheList() {
        ActivityController<Audio582159> controller = launch();
        // The file is deleted first so that it can only exist again if stopping the screen wrote
        // it.
        assertTrue(file.delete());
        controller.stop();
        host.run();
        assertTrue(file.exists());
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void aPlayForAnotherListLoadsItThenPlaysTheTrack() throws IOException {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        launch();
        String id = Audio582159_PlaylistManager.getLoadedPlaylist().id;
        AudioService service = host.service(AudioService.class);
        // Because the service holds another, empty list, the PLAY for this id can only reach track
        // 1 after the manager loads the list through the pending intent, which it starts itself;
        // Host's run loop keeps delivering starts until none are left, so the load and the play
        // both finish.
        service.setPlaylist(new Playlist.PlaylistBuilder("other", "Other").build());

        Intent play = new Intent("com.alrotix.discocakmad.audio.action.PLAY", null, host.app, AudioService.class);
        play.putExtra("com.alrotix.discocakmad.extra.TRACK_INDEX", 1);
        play.putExtra("com.alrotix.discocakmad.extra.PLAYLIST_ID", id);
        play.putExtra("com.alrotix.discocakmad.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
            Audio582159_PlaylistManager.buildLoadIntent(host.app, "Audio582159_playlist.json"), 0));
        host.app.startService(play);
        host.run();
        assertEquals(id, service.getPlaylist().id);
        assertTrue(service.isPlaying());
        assertEquals("SoundHelix Song 1", service.getCurrentItem().title);

        // a saved list that can't be read is expanded again, and the expanded list is played
        service.setPlaylist(new Playlist.PlaylistBuilder("other", "Other").build());
        // Breaking the file makes the load fail, so the list that plays is one the manager has
        // just expanded.
        write("{ not a playlist");
        host.app.startService(play);
        host.run();
        assertEquals(id, service.getPlaylist().id);
        assertTrue(service.isPlaying());
        assertEquals("SoundHelix Song 1", service.getCurrentItem().title);
    }

    @Test
    public void aListExpandedWhileShuffleIsOnPlaysInAShuffledOrder() {
        // commit() writes at once, so the mode is already stored when the launch reads it.
        host.app.getSharedPreferences("com.alrotix.discocakmad.AudioActivity", 0).edit()
            .putString("PLAYLIST_MODE", "SHUFFLE").commit();
        Audio582159 screen = launch().get();
        // each expand makes a new order, which is sorted by chance once in six for three tracks
        boolean shuffled = false;
        // One expand leaves the order sorted with chance 1/6; twelve sorted expands in a row have
        // chance 1/6^12, about 1 in 2.2 billion.
        for (int i = 0; (i < 12) && !shuffled; i++) {
            shadowOf(screen).clickMenuItem(R.id.refresh);
            host.run();
            Playlist p = Audio582159_PlaylistManager.getLoadedPlaylist();
            assertEquals(Playlist.ShuffleMode.SHUFFLE, p.shuffleMode);
            shuffled = !p.order.equals(Arrays.asList(0, 1, 2));
        }
        assertTrue(shuffled);
    }

    @Test
    public void cancelEndsALoadOrExpand() {
        launch();
        Intent cancel = new Intent(PREFIX + "action.CANCEL", null, host.app, Audio582159_PlaylistManager.class);
        // Each action gets its own freshly created manager. The cancel goes in through
        // onStartCommand before onHandleIntent runs the work directly on the test thread; EXPAND
        // is handled last, so its outcome is the status that remains.
        for (String action : new String[] {"action.LOAD", "action.EXPAND"}) {
            ServiceController<Audio582159_PlaylistManager> manager =
                Robolectric.buildService(Audio582159_PlaylistManager.class).create();
            manager.get().onStartCommand(cancel, 0, 1);
            Intent work = new Intent(PREFIX + action, null, host.app, Audio582159_PlaylistManager.class);
            work.putExtra("com.alrotix.discocakmad.PlaylistManager.extra.FILENAME", "Audio582159_playlist.json");
            manager.get().onHandleIntent(work);
        }
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }
}
