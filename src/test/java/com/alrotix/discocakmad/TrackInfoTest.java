/*
 * Tests that the track-info dialog shows the title, description and, for a Shoutcast stream, the
 * server's figures. It also tests how StreamInfoFetchTask reads the statistics page. A loopback
 * HTTP server stands in for track and stream URLs. It records each request and serves the page
 * body with the status code that a test sets. Some tests hold background tasks in a list to cancel
 * the progress dialog or rotate the screen before the fetch runs. They then run the held tasks and
 * idle the main looper so the results arrive.
 */
package com.alrotix.discocakmad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The dialog puts the platform line separator between lines, so the expected text is built
     * from it.
     */
    private static final String BR = System.getProperty("line.separator");

    private HttpServer server;
    private String serverUrl;
    /** Requests the loopback server got, as "METHOD /path". */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * The handler runs on the server's own threads, so code and page are volatile to make a test's
     * changes visible there.
     */
    private volatile int code = 200;
    private volatile String page = "";

    private Host host;
    private ActivityController<Audio582159> screen;
    private Audio582159 activity;

    @Before
    public void setUp() throws IOException {
        // Clears the loaded playlist, which is held outside any one test, so each screen starts
        // from the same list.
        Audio582159_PlaylistManager.setLoadedPlaylist(null);
        // Port 0 lets the system choose a free port; the real port is read back once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
                byte[] body = page.getBytes("UTF-8");
                // For this server, a length of -1 means no body is sent, while 0 would mean a
                // chunked body of unknown length.
                exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        serverUrl = "http://127.0.0.1:" + server.getAddress().getPort();

        host = new Host();
        // The controller is kept so a test can recreate the screen as on rotation.
        screen = Robolectric.buildActivity(Audio582159.class).setup();
        activity = screen.get();
        host.run();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for exchanges still open.
        server.stop(0);
    }

    @Test
    public void trackInfoOfAnAssetShowsTitleAndDescription() {
        // Item id 6 is the track-info entry of the context menu.
        host.pickContextItem(row(0), 6);

        assertInfo("A440 tone", "Two seconds of a 440 Hz tone, bundled with the app.", null);
    }

    @Test
    public void trackInfoOfARemoteFileChecksTheUrlAndShowsTheNoTitleText() {
        AudioItem remote = item(1);
        remote.url = serverUrl + "/song.mp3";
        remote.title = "";
        host.pickContextItem(row(1), 6);

        // For a remote file, only a HEAD request is made, to check that the URL answers.
        assertEquals("[HEAD /song.mp3]", requests.toString());
        assertInfo("This track has no title", "A generated song, downloaded or streamed from its site.", null);
    }

    @Test
    public void trackInfoOfAStreamShowsTheSongAndTheServerFigures() {
        page = "<html><body>3,1,9,100,5,128,Artist, Song</body></html>";
        item(2).url = serverUrl + "/";
        host.pickContextItem(row(2), 6);

        // For a stream, the statistics page /7.html is read from the stream's root.
        assertEquals("[GET /7.html]", requests.toString());
        // The fields are split on commas in this order: current listeners, status, peak, max,
        // total, bitrate, song. So 3,1,9,100,5,128 gives Online, "3 of 5", peak 9, max 100, 128
        // kbps. The song keeps the comma of "Artist, Song" and is added below the title after a
        // blank line.
        assertInfo("Internet Radio" + BR + BR + "Artist, Song", "A live Shoutcast stream.",
            "Online" + BR + "Listeners: 3 of 5" + BR + "Peak listeners: 9" + BR
                + "Max listeners: 100" + BR + "Bitrate: 128 kbps");
    }

    @Test
    public void trackInfoOfAStreamWhoseServerDoesNotAnswerShowsTheTitleAlone() {
        // With the server stopped, the fetch fails and the dialog falls back to title and
        // description.
        server.stop(0);
        item(2).url = serverUrl + "/";
        host.pickContextItem(row(2), 6);

        assertInfo("Internet Radio", "A live Shoutcast stream.", null);
    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetch() {
        // The fetch is held until the user has cancelled the progress dialog.
        List<Runnable> held = holdTasks();
        page = "<html><body>3,1,9,100,5,128,Song</body></html>";
        item(2).url = serverUrl + "/";
        host.pickContextItem(row(2), 6);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        // Cancelling before the held fetch runs means the task never makes its request.
        progress.cancel();
        idle();
        for (Runnable command : held) {
            command.run();
        }
        idle();

        assertTrue(requests.isEmpty());
        assertFalse(progress.isShowing());
        assertInfo("Internet Radio", "A live Shoutcast stream.", null);
    }

    @Test
    public void trackInfoStillLoadingWhenTheScreenTurnsIsShownOnTheNewScreenOnly() {
        List<Runnable> held = holdTasks();
        host.pickContextItem(row(0), 6);

        // the progress dialog comes back before the new screen has its list again; the system
        // shows it anew, which Robolectric's recreate leaves to the test
        activity = screen.recreate().get();
        // The progress dialog's id is 3; see the comment above.
        activity.showDialog(3);
        host.run();
        for (Runnable command : held) {
            command.run();
        }
        idle();

        int shown = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(R.id.title_text) != null) {
                shown++;
            }
        }
        // Across the old and new screens, the info dialog (the one with a title view) is shown
        // once.
        assertEquals(1, shown);
        assertInfo("A440 tone", "Two seconds of a 440 Hz tone, bundled with the app.", null);
    }

    @Test
    public void statisticsPageIsReadIntoTheFiguresOrNull() {
        page = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
            + "<body>0,0,2,32,1,64,</body></html>";
        StreamMetadata offline = fetch();
        // Status 0 is offline. With nothing after the sixth comma, the song description is empty.
        assertEquals(0, offline.status);
        assertEquals(2, offline.peakListeners);
        assertEquals(1, offline.totalListeners);
        assertEquals(64, offline.bitrate);
        assertEquals("", offline.getDescription());

        page = "<html><body>Not a statistics page</body></html>";
        // A page with too few fields, a non-number field, or a non-200 answer each give null.
        assertNull(fetch());
        page = "<html><body>1,1,x,32,1,64,Song</body></html>";
        assertNull(fetch());
        code = 404;
        page = "0,0,2,32,1,64,Song";
        assertNull(fetch());
    }

    /** Background tasks wait in the returned list until the test runs them. */
    private static List<Runnable> holdTasks() {
        final List<Runnable> held = new ArrayList<>();
        // The override replaces how background tasks run for the rest of the test.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                held.add(command);
            }
        });
        return held;
    }

    private StreamMetadata fetch() {
        // Starts as an empty result rather than null, so a null read back shows onComplete really
        // delivered null.
        final StreamMetadata[] result = {StreamMetadata.empty()};
        new StreamInfoFetchTask(new StreamInfoFetchTask.Listener() {
            @Override
            public void onComplete(StreamMetadata metadata) {
                result[0] = metadata;
            }

            @Override
            public void onCancelled() {
            }
        }).execute(serverUrl + "/");
        // Idling the main looper lets the completion callback run before the result is read.
        idle();
        return result[0];
    }

    private void assertInfo(String title, String description, String shoutcast) {
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(title, text(info, R.id.title_text));
        assertEquals(description, text(info, R.id.description_text));
        assertEquals(View.VISIBLE, info.findViewById(R.id.description_heading).getVisibility());
        // None of these tracks has artist, album or year, so those headings stay hidden.
        for (int id : new int[]{R.id.artist_heading, R.id.album_heading, R.id.year_heading}) {
            assertEquals(View.GONE, info.findViewById(id).getVisibility());
        }
        // A null expected text means the Shoutcast section must be hidden.
        if (shoutcast == null) {
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
        }
        else {
            assertEquals(View.VISIBLE, info.findViewById(R.id.shoutcast_heading).getVisibility());
            assertEquals(shoutcast, text(info, R.id.shoutcast_text));
        }
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        // A visible child index, which equals the adapter position only while the list is
        // unscrolled.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position);
    }

    private AudioItem item(int position) {
        return (AudioItem) ((AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler))
            .getAdapter()).getItem(position);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
