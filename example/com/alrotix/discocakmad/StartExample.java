/*
 * Launches the player screen in a Robolectric test, has the Host run once the screen is set up,
 * then prints the toolbar title, each laid-out row's track title, the track title and the current
 * and total times.
 */
package com.alrotix.discocakmad;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the launcher would, under Robolectric: launches Audio582159, runs the
 * services it starts, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        Host host = new Host();
        // setup() takes the activity through create, start, post-create and resume, so its
        // toolbar, list and labels exist before they are read below.
        Audio582159 screen = Robolectric.buildActivity(Audio582159.class).setup().get();
        host.run();

        System.out.println("Toolbar: " + screen.getSupportActionBar().getTitle());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // getChildCount counts only the rows the list has laid out, not every item its adapter
        // holds.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Row " + (i + 1) + ": " + text(list.getChildAt(i).findViewById(R.id.track_row_title)));
        }
        System.out.println("Track: " + text(screen.findViewById(R.id.track_title)));
        System.out.println("Time: " + text(screen.findViewById(R.id.time_current)) + " / "
            + text(screen.findViewById(R.id.time_total)));
    }

    /**
     * A null view, or one that is not a TextView, throws here and so fails the test.
     */
    private static String text(Object view) {
        return ((TextView) view).getText().toString();
    }
}
