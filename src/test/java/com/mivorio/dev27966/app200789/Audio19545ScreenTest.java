/*
 * Drives the Audio19545 screen under Robolectric through a shared ScreenTestSupport object. Taps,
 * buttons and menu items must reach the test player, and the screen's rows, status and time texts
 * must follow the player back. Each test starts the screen itself, so setup only builds the
 * support object and reads the expected titles. Some checks read the activity's private state by
 * field name, such as playlist and needRefreshAction, and one reads Playlist's private order array
 * by reflection, so renaming those fields breaks these tests.
 */
package com.mivorio.dev27966.app200789;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.ColorFilter;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/** Audio19545 started as the launcher activity: a playlist built from its resource arrays. */
@RunWith(RobolectricTestRunner.class)
public class Audio19545ScreenTest {

    private ScreenTestSupport screen;
    private String[] titles;

    @Before
    public void setUp() {
        screen = new ScreenTestSupport();
        // The expected titles in row order: row i of the list should show titles[i].
        titles = screen.app.getResources().getStringArray(R.array.playlist_titles);
    }

    private Playlist playlist() {
        // Reads the activity's own list by field name, so tests can compare it with the player's
        // list by identity or through matches().
        return (Playlist) screen.field("playlist");
    }

    @Test
    public void opensWithTitleRowsControlsAndHandsItsListToThePlayer() {
        final AppCompatActivity activity = (AppCompatActivity) screen.start(Audio19545.class);
        assertEquals(activity.getString(R.string.app_title), activity.getSupportActionBar().getTitle());
        assertEquals(titles.length, screen.list().getAdapter().getItemCount());
        assertEquals(titles[2], ((TextView) screen.row(2).findViewById(R.id.playlist_item_title)).getText());
        for (int id : new int[]{R.id.play_button, R.id.stop_button, R.id.forward_button, R.id.rewind_button,
                R.id.shuffle_button, R.id.loop_button, R.id.seekbar, R.id.ad_container}) {
            assertNotNull(activity.findViewById(id));
        }
        // Only equality through matches() is required at start; identity with the player's list is
        // checked after recreation.
        assertTrue(screen.player.getPlaylist().matches(playlist()));
        // This list comes from resource arrays, so the flag stays false; on Audio19547 the same
        // flag is true after recreation.
        assertFalse((Boolean) screen.field("needRefreshAction"));
    }

    @Test
    public void tapPlaysTheRowStepsThenPauseBlinksAndStopResets() {
        screen.start(Audio19545.class);
        screen.tapRow(1);
        assertTrue(screen.player.isPlaying());
        assertEquals(titles[1], screen.player.getCurrentItem().title);
        assertTrue(screen.text(R.id.status_text).contains(titles[1]));
        assertTrue(screen.row(1).isActivated());
        // One second after the tap, the time text reads "0:01" and the duration text "0:02".
        screen.advance(1000);
        assertEquals("0:02", screen.text(R.id.duration_text));
        assertEquals("0:01", screen.text(R.id.time_text));
        // Dragging the seek bar moves the player.
        final SeekBar bar = (SeekBar) screen.controller.get().findViewById(R.id.seekbar);
        // Calls the seek bar's listener directly with fromUser true, as a drag would; settle()
        // then lets the 1500 ms position reach the player.
        Shadows.shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        screen.settle();
        assertEquals(1500, screen.player.getPosition());
        screen.click(R.id.forward_button);
        assertEquals(titles[2], screen.player.getCurrentItem().title);
        screen.click(R.id.rewind_button);
        assertEquals(titles[1], screen.player.getCurrentItem().title);

        // The stop button only pauses. While paused, the time text toggles its visibility, so it
        // differs half a second later.
        screen.click(R.id.stop_button);
        assertTrue(screen.player.isPaused());
        final View time = screen.controller.get().findViewById(R.id.time_text);
        final int before = time.getVisibility();
        screen.advance(500);
        assertNotEquals(before, time.getVisibility());

        // Only the stop menu item stops fully, resetting the time to "0:00" and leaving it
        // visible.
        screen.menu(R.id.stop_menu_item);
        assertTrue(screen.player.isStopped());
        assertEquals("0:00", screen.text(R.id.time_text));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void withThePlayerOnAnotherListNextMovesOnlyThisList() {
        // A tap on Audio19547 gives the player that list; starting Audio19545 afterwards must
        // leave the player on it.
        screen.start(Audio19547.class);
        screen.tapRow(0);
        final Playlist other = screen.player.getPlaylist();

        screen.start(Audio19545.class);
        assertSame(other, screen.player.getPlaylist());
        final int index = playlist().getCurrentIndex();
        // Forward on a screen whose list is not the player's moves only the screen's own current
        // index, by one, and leaves the other list at row 0.
        screen.click(R.id.forward_button);
        assertEquals(index + 1, playlist().getCurrentIndex());
        assertSame(other, screen.player.getPlaylist());
        assertEquals(0, other.getCurrentIndex());
        // The other list's broadcasts are not this screen's.
        screen.advance(1000);
        assertEquals(screen.app.getString(R.string.no_item_playing), screen.text(R.id.status_text));
    }

    @Test
    public void underShuffleATappedRowStartsAnOrderThatPlaysEveryTrackOnce() throws Exception {
        screen.start(Audio19545.class);
        screen.click(R.id.shuffle_button);
        // The row that the order made by the button plays last.
        final Field order = Playlist.class.getDeclaredField("order");
        order.setAccessible(true);
        final int[] before = (int[]) order.get(playlist());
        final int last = before[before.length - 1];
        screen.tapRow(last);
        final List<String> played = new ArrayList<>();
        // Steps 2010 ms at a time, just past the "0:02" track length, recording each title until
        // the player stops playing after the order's last track.
        while (screen.player.isPlaying()) {
            played.add(screen.player.getCurrentItem().title);
            screen.advance(2010);
        }
        // The tapped row plays first, and the count and the set of titles both match the list, so
        // no track repeats as long as the resource titles are distinct.
        assertEquals(titles[last], played.get(0));
        assertEquals(titles.length, played.size());
        assertEquals(new HashSet<>(Arrays.asList(titles)), new HashSet<>(played));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreStoredAndHandedToThePlayer() {
        screen.start(Audio19545.class);
        final ColorFilter shuffleOff = screen.tint(R.id.shuffle_button);
        final ColorFilter repeatOff = screen.tint(R.id.loop_button);
        screen.click(R.id.shuffle_button);
        assertNotEquals(shuffleOff, screen.tint(R.id.shuffle_button));
        // Modes are stored by enum name under PLAYLIST_MODE and REPEAT_MODE and are also handed to
        // the player.
        assertEquals("SHUFFLE", screen.pref("PLAYLIST_MODE"));
        assertEquals(Playlist.PlaylistMode.SHUFFLE, screen.player.getPlaylist().playlistMode);
        assertEquals(screen.app.getString(R.string.message_shuffle_on), ShadowToast.getTextOfLatestToast());
        screen.menu(R.id.playlist_shuffle_sequential_menu_item);
        assertEquals("SEQUENTIAL", screen.pref("PLAYLIST_MODE"));

        // The first loop-button click gives ONE_TRACK and the second ALL_TRACKS; the repeat_off
        // menu item sets OFF directly.
        screen.click(R.id.loop_button);
        assertEquals("ONE_TRACK", screen.pref("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.player.getRepeatMode());
        screen.click(R.id.loop_button);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.player.getRepeatMode());
        assertNotEquals(repeatOff, screen.tint(R.id.loop_button));
        screen.menu(R.id.repeat_off_menu_item);
        assertEquals("OFF", screen.pref("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.OFF, screen.player.getRepeatMode());
    }

    @Test
    public void sharesARowAndWhatIsPlaying() {
        screen.start(Audio19545.class);
        // Sharing from a row's context menu sends that row's title; the options share item sends
        // the title of the track tapped to play.
        screen.rowMenu(2, R.string.menu_item_share);
        Intent send = screen.nextActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(titles[2]));

        screen.tapRow(1);
        screen.menu(R.id.share_menu_item);
        send = screen.nextActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(titles[1]));
    }

    @Test
    public void recreationKeepsTheStatusAndAdoptsThePlayersList() {
        screen.start(Audio19545.class);
        screen.tapRow(2);
        screen.click(R.id.stop_button);
        final String status = screen.text(R.id.status_text);

        screen.recreate();
        assertEquals(status, screen.text(R.id.status_text));
        // The recreated screen takes the player's list object itself and keeps row 2 current.
        assertSame(screen.player.getPlaylist(), playlist());
        assertEquals(2, playlist().getCurrentIndex());
        // Still paused: the position keeps blinking.
        final View time = screen.controller.get().findViewById(R.id.time_text);
        final int before = time.getVisibility();
        screen.advance(500);
        assertNotEquals(before, time.getVisibility());
    }
}
