/*
 * Drives the player screen and the shared AudioService through Host, checking what the service
 * reports, what the screen shows and which modes end up in preferences. Each test starts from
 * launch(), where every source is made to last 125000 ms, the screen is set up and Host runs the
 * service starts it records; that leaves the three-row list on screen, with "A440 tone" in row 0
 * and "SoundHelix Song 1" in row 1. A test then taps a view and calls host.run() so the resulting
 * service commands and main-looper messages finish before its assertions. Idling the main looper
 * for a set time moves the simulated clock, so progress updates and track ends happen at known
 * times.
 */
package com.alrotix.discocakmad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private Host host;
    private Audio582159 screen;
    private AudioService service;
    private RecyclerView list;

    /**
     * The media provider is set before Host and the screen are built, so every player they create
     * gets the same duration. The Host constructor also has to run before buildActivity, because
     * it clears the static broadcast manager, cache map and loaded playlist that the screen would
     * otherwise pick up from an earlier test.
     */
    @Before
    public void launch() {
        // Every source plays for 2:05 and is prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // 125000 ms is 2 min 5 s, which is why time_total is expected to read "2:05".
                return new ShadowMediaPlayer.MediaInfo(125000, 0);
            }
        });
        host = new Host();
        screen = Robolectric.buildActivity(Audio582159.class).setup().get();
        host.run();
        // Host keeps one controller per service class, so this is the same AudioService the screen
        // was bound to during setup, not a new one.
        service = host.service(AudioService.class);
        list = (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * host.run() comes after every click because a click only records a service start; nothing the
     * asserts check has changed until Host delivers it and idles the looper.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        list.getChildAt(0).performClick();
        host.run();

        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("A440 tone", text(R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("2:05", text(R.id.time_total));

        // Idling for 3100 ms rather than 3000 ms goes just past the third second, so the label
        // reads "0:03"; the seek bar progress is allowed to be 200 ms away from 3000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals("0:03", text(R.id.time_current));
        assertEquals(3000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress(), 200);
    }

    @Test
    public void controlsPlayPauseSkipStopAndSeek() {
        click(R.id.play);
        assertEquals("A440 tone", text(R.id.track_title));
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        click(R.id.play);
        // The paused track resumes where it was.
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        click(R.id.next);
        assertEquals("SoundHelix Song 1", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("A440 tone", text(R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser set to true, as a drag by the user would
        // call it; 60000 ms is shown as "1:00".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        host.run();
        assertEquals(60000, service.getCurrentPosition(), 100);
        assertEquals("1:00", text(R.id.time_current));

        // clickMenuItem uses the screen's options menu, and host.run() then delivers the stop to
        // the service.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void rowMenuPlaysPausesRewindsAndStops() {
        // Entries are chosen by group id, and the assertions after each pick expect group 14 to
        // start playback, 18 to bring the position back to 0, 16 to pause and 17 to stop.
        host.pickContextItem(list.getChildAt(0), 14);
        assertTrue(service.isPlaying());
        assertEquals("A440 tone", text(R.id.track_title));
        // Letting 3000 ms pass first means that a position near 0 after the next pick shows a
        // rewind, not a track that never moved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        host.pickContextItem(list.getChildAt(0), 18);
        assertEquals(0, service.getCurrentPosition(), 100);
        host.pickContextItem(list.getChildAt(0), 16);
        assertTrue(service.isPaused());
        host.pickContextItem(list.getChildAt(0), 17);
        assertTrue(service.isStopped());
    }

    @Test
    public void modesAreSavedAndFollowedByTheService() {
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

        // From the starting mode, three clicks on the repeat indicator go to ONE_TRACK, then
        // ALL_TRACKS, then back to OFF, and the service follows each change.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("OFF", prefs().getString("REPEAT_MODE", null));

        // The menu entries change the preferences without a host.run(), so the assertions below
        // only need the values to be written straight away.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));

        // Repeating one track, the service plays it again at its end.
        list.getChildAt(1).performClick();
        host.run();
        // 125500 ms is 500 ms past the 125000 ms end of the track, so completion has been handled;
        // with ONE_TRACK the index stays at 1 and playback goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(125500));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    private android.content.SharedPreferences prefs() {
        // This is the preferences file the screen writes its modes into; mode 0 is
        // Context.MODE_PRIVATE.
        return screen.getSharedPreferences("com.alrotix.discocakmad.AudioActivity", 0);
    }

    @Test
    public void skippingWhileTheServicePlaysAnotherListMovesThisList() {
        // With the service holding another, empty list, next and prev on this screen are expected
        // to move the highlighted row instead. From row 0, next marks row 1; two prevs go 1, 0,
        // then wrap to row 2. Each 20 ms idle lets the posted row update run.
        service.setPlaylist(new Playlist.PlaylistBuilder("other", "Other").build());
        click(R.id.next);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertTrue(list.getChildAt(1).isActivated());
        click(R.id.prev);
        click(R.id.prev);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertTrue(list.getChildAt(2).isActivated());
        // No service start may be left pending after the skips.
        assertEquals(null, shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void aSourceThatCannotPlayShowsTheError() {
        // Setting this data source on the shadow player now throws the IOException, so the service
        // is expected to stop and show the failure in place of the title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(
            "https://www.soundhelix.com/examples/mp3/SoundHelix-Song-1.mp3"), new IOException("unreachable"));
        list.getChildAt(1).performClick();
        host.run();
        assertTrue(service.isStopped());
        assertEquals("Unable to play SoundHelix Song 1", text(R.id.track_title));
    }

    @Test
    public void theEndOfATrackMovesOnByTheModes() {
        // The playlist is driven directly here, with no service command. Index 2 is the last of
        // three tracks: with the starting modes END_OF_TRACK returns false, while MANUAL wraps to
        // 0. ONE_TRACK keeps index 0, and ALL_TRACKS wraps from 2 to 0.
        Playlist p = service.getPlaylist();
        p.setCurrentIndex(2);
        assertFalse(p.advance(Playlist.PlaylistAdvanceReason.END_OF_TRACK));
        assertTrue(p.advance(Playlist.PlaylistAdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.advance(Playlist.PlaylistAdvanceReason.END_OF_TRACK));
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        assertTrue(p.advance(Playlist.PlaylistAdvanceReason.END_OF_TRACK));
        assertEquals(0, p.getCurrentIndex());

        // Shuffled, the list follows its order, wrapping back from the first.
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With order [2, 0, 1], track 0 sits at position 1. Advancing goes to position 2, which is
        // track 1. previous() then gives track 0, then track 2 at position 0, then wraps to the
        // last position, track 1 again.
        p.order = new java.util.ArrayList<>(java.util.Arrays.asList(2, 0, 1));
        p.advance(Playlist.PlaylistAdvanceReason.END_OF_TRACK);
        assertEquals(1, p.getCurrentIndex());
        p.previous();
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        p.previous();
        assertEquals(1, p.getCurrentIndex());

        // With repeat off, the service stops after the last track.
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        p.repeatMode = Playlist.RepeatMode.OFF;
        // Row 2 is the last track, and 125500 ms runs past its end; with repeat OFF and sequential
        // order, nothing follows it, so the service stops.
        list.getChildAt(2).performClick();
        host.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(125500));
        assertTrue(service.isStopped());
    }
}
