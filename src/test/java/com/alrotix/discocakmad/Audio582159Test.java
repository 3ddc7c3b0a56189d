/*
 * Robolectric tests of the Audio582159 screen. The first launches it fully, lets the Host run
 * pending work, and checks the action bar title, the three track rows, and the player labels shown
 * while nothing plays. The second takes the screen only through create and start, sees two service
 * connections bound, then stops it and expects every connection to be gone.
 */
package com.alrotix.discocakmad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Audio582159Test {

    @Test
    public void launchShowsTheTrackList() {
        Host host = new Host();
        Audio582159 activity = Robolectric.buildActivity(Audio582159.class).setup().get();
        host.run();

        assertEquals("Disco Player", activity.getSupportActionBar().getTitle().toString());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Three rows are laid out, and row 0 shows the bundled tone's title.
        assertEquals(3, list.getChildCount());
        assertEquals("A440 tone", ((TextView) list.getChildAt(0).findViewById(R.id.track_row_title)).getText().toString());
        assertEquals("No track playing", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        // With no track loaded, the total time reads 0:00, as TimeFormat gives for zero
        // milliseconds.
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
    }

    @Test
    public void stoppingBeforeTheServicesConnectUnbindsThem() {
        Host host = new Host();
        // The screen is not resumed here, so the stop below comes straight after start.
        ActivityController<Audio582159> screen = Robolectric.buildActivity(Audio582159.class).create().start();
        assertEquals(2, shadowOf(host.app).getBoundServiceConnections().size());

        screen.stop();

        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
    }
}
