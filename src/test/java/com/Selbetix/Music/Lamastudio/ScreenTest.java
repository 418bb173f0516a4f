/*
 * Robolectric tests of the player screen. start() builds the host and screen before each test.
 * optionsMenu() rebuilds the toolbar menu so its checks reflect the stored modes, and select()
 * performs a toolbar item on that fresh menu. Tests check toolbar items through this path, rows
 * through the list's view holders, and state after recreation through the controller.
 */
package com.Selbetix.Music.Lamastudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The player screen from the app's start: what it shows, its menus and its recreation.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    private AppHost host;
    private ActivityController<Audio582024> controller;
    private Audio582024 activity;

    @Before
    public void start() {
        // The host is built before the activity, and run after setup so the service has answered
        // the new screen.
        host = new AppHost();
        controller = Robolectric.buildActivity(Audio582024.class).setup();
        activity = controller.get();
        host.run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Throws if the list has no bound holder at that position.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private Menu optionsMenu() {
        // Invalidating and then running pending work rebuilds the menu, so check marks and visible
        // items match the current state.
        activity.invalidateOptionsMenu();
        host.run();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private void select(int itemId) {
        // Performs the item by id with no flags, then runs pending work so its effect is visible.
        optionsMenu().performIdentifierAction(itemId, 0);
        host.run();
    }

    @Test
    public void startShowsTitleControlsAndTracks() {
        assertEquals("Audio", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("No track selected", text(R.id.track_title));
        // With no track selected the total time reads 0:00, and only the play button shows.
        assertEquals("0:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("Morning Tone", ((TextView) row(0)).getText().toString());
        assertNotNull(activity.findViewById(R.id.indicator_shuffle));
        assertNotNull(activity.findViewById(R.id.seekbar));
    }

    @Test
    public void optionsMenuChecksStoredModesAndAnswersItsItems() {
        Menu menu = optionsMenu();
        // The refresh item is left out while the playlist cannot be expanded.
        assertNull("the shipped playlist is not expandable", menu.findItem(R.id.refresh));
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());

        // Choices stick: a rebuilt menu shows them checked.
        select(R.id.shuffle_mode_on);
        select(R.id.repeat_mode_all);
        menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        select(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        // Playing a row puts the service in Playing, and the stop item brings it to Stopped.
        row(1).performClick();
        host.run();
        assertEquals(AudioService.State.Playing, host.service(AudioService.class).getState());
        select(R.id.stop);
        assertEquals(AudioService.State.Stopped, host.service(AudioService.class).getState());

        // A new start tints both indicators in the theme colour, as the stored modes are on.
        activity = Robolectric.buildActivity(Audio582024.class).setup().get();
        host.run();
        // White is the tint checked for both indicators once the stored modes are on.
        assertEquals(Color.WHITE, tint(R.id.indicator_shuffle));
        assertEquals(Color.WHITE, tint(R.id.indicator_repeat));
    }

    private int tint(int id) {
        // Reads the colour of the icon's PorterDuffColorFilter; the cast fails if the icon has
        // another kind of filter or none.
        return ((PorterDuffColorFilter) ((ImageView) activity.findViewById(id)).getColorFilter()).getColor();
    }

    @Test
    public void shareSendsTheNowPlayingTextElseTheActivityTitle() {
        // With nothing played yet, the share text falls back to the toolbar title, "Listening to
        // Audio".
        select(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Audio", sent.getStringExtra(Intent.EXTRA_TEXT));

        // Once row 2 plays, the share text names its track.
        row(2).performClick();
        host.run();
        select(R.id.share);
        assertEquals("Listening to Night Tone",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    @Config(qualifiers = "h300dp")
    public void recreationKeepsTheNowPlayingTextAndTheListPosition() {
        row(0).performClick();
        host.run();
        LinearLayoutManager layout = (LinearLayoutManager) ((RecyclerView) activity.findViewById(R.id.recycler))
                .getLayoutManager();
        layout.scrollToPosition(2);
        host.run();
        int shown = layout.findFirstCompletelyVisibleItemPosition();
        // A first fully visible row above 0 proves the list really scrolled before recreation.
        assertTrue(shown > 0);

        // After recreation the track title and the scroll position must both come back, and the
        // screen must not finish.
        controller.recreate();
        activity = controller.get();
        host.run();
        assertEquals("Morning Tone", text(R.id.track_title));
        layout = (LinearLayoutManager) ((RecyclerView) activity.findViewById(R.id.recycler)).getLayoutManager();
        assertEquals(shown, layout.findFirstCompletelyVisibleItemPosition());
        assertFalse(activity.isFinishing());
    }
}
