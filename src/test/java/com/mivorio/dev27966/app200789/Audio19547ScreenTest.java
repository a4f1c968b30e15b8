/*
 * Drives the Audio19547 screen, whose list reaches it through Audio19547_PlaylistManager rather
 * than from resource arrays. The tests cover playback controls, modes, sharing, and how the list
 * is reloaded or refreshed. Setting holdManagers keeps requests to the manager in held until
 * releaseManagers() answers them. This lets tests look at the screen before its list arrives and
 * count the requests that a menu item or a restart sends. The screen's list is read from its
 * currentPlaylist field, and the tests below show what each control id does.
 */
package com.mivorio.dev27966.app200789;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.ColorFilter;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio19547 started as the launcher activity: its list has a web page entry, so it is expandable
 * and comes from Audio19547_PlaylistManager.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio19547ScreenTest {

    private static final String P = "com_mivorio_dev27966_app200789_";

    private ScreenTestSupport screen;
    private String[] titles;

    @Before
    public void setUp() {
        screen = new ScreenTestSupport();
        // Expected row titles, in order.
        titles = screen.app.getResources().getStringArray(R.array.com_mivorio_dev27966_app200789_Audio19547_titles);
    }

    private Playlist playlist() {
        // Unlike Audio19545, this screen keeps its list in the currentPlaylist field.
        return (Playlist) screen.field("currentPlaylist");
    }

    private String status() {
        return screen.text(R.id.com_mivorio_dev27966_app200789_Audio19547_now_playing);
    }

    private View position() {
        return screen.controller.get().findViewById(R.id.com_mivorio_dev27966_app200789_Audio19547_position);
    }

    @Test
    public void opensWithTheListExpandedByItsManager() {
        final AppCompatActivity activity = (AppCompatActivity) screen.start(Audio19547.class);
        assertEquals(activity.getString(R.string.com_mivorio_dev27966_app200789_Audio19547_title),
                activity.getSupportActionBar().getTitle());
        assertEquals(titles.length, screen.list().getAdapter().getItemCount());
        assertEquals(titles[3], ((TextView) screen.row(3).findViewById(R.id.playlist_item_title)).getText());
        // The screen shows the very object the manager loaded, and a refresh menu item exists
        // because this list can be expanded.
        assertSame(Audio19547_PlaylistManager.getLoadedPlaylist(), playlist());
        assertTrue(screen.player.getPlaylist().matches(playlist()));
        assertNotNull(screen.field("refreshItem"));
        assertEquals(screen.app.getString(R.string.com_mivorio_dev27966_app200789_Audio19547_dialog_nothing_playing), status());
    }

    @Test
    public void withoutAPlaylistNextAndPreviousSayThereIsNone() {
        // Held before start, the manager never answers, so the screen has no list; the button that
        // steps to the next track then only shows the no-playlist toast.
        screen.holdManagers = true;
        screen.start(Audio19547.class);
        assertNull(playlist());
        screen.click(R.id.com_mivorio_dev27966_app200789_action_audio_rearrange);
        assertEquals(screen.app.getString(R.string.com_mivorio_dev27966_app200789_Audio19547_error_no_playlist),
                ShadowToast.getTextOfLatestToast());
        // Answering the held request delivers the list and fills the rows.
        screen.releaseManagers();
        assertEquals(titles.length, screen.list().getAdapter().getItemCount());
    }

    @Test
    public void playsPausesStepsAndStopsThroughThePlayer() {
        screen.start(Audio19547.class);
        screen.tapRow(0);
        assertTrue(screen.player.isPlaying());
        assertTrue(status().contains(titles[0]));
        screen.advance(1000);
        // One second in, the position reads "0:01" against a duration of "0:02".
        assertEquals("0:02", screen.text(R.id.com_mivorio_dev27966_app200789_Audio19547_duration));
        assertEquals("0:01", ((TextView) position()).getText().toString());

        // As these tests use them: action_audio_rearrange steps to the next track,
        // action_audio_clear_playlist goes back, action_audio_secondary pauses and
        // action_audio_primary plays. The action_fast_forward menu item stops and resets the
        // position to "0:00".
        screen.click(R.id.com_mivorio_dev27966_app200789_action_audio_rearrange);
        assertEquals(titles[1], screen.player.getCurrentItem().title);
        screen.click(R.id.com_mivorio_dev27966_app200789_action_audio_clear_playlist);
        assertEquals(titles[0], screen.player.getCurrentItem().title);

        screen.click(R.id.com_mivorio_dev27966_app200789_action_audio_secondary);
        assertTrue(screen.player.isPaused());
        screen.click(R.id.com_mivorio_dev27966_app200789_action_audio_primary);
        assertTrue(screen.player.isPlaying());
        screen.menu(R.id.com_mivorio_dev27966_app200789_action_fast_forward);
        assertTrue(screen.player.isStopped());
        assertEquals("0:00", ((TextView) position()).getText().toString());
    }

    @Test
    public void playOnANewScreenStartsTheFirstTrack() {
        screen.start(Audio19547.class);
        // Play with no track chosen yet starts row 0.
        screen.click(R.id.com_mivorio_dev27966_app200789_action_audio_primary);
        assertTrue(screen.player.isPlaying());
        assertEquals(titles[0], screen.player.getCurrentItem().title);
        assertTrue(status().contains(titles[0]));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreStoredAndHandedToThePlayer() {
        screen.start(Audio19547.class);
        final ColorFilter shuffleOff = screen.tint(R.id.com_mivorio_dev27966_app200789_action_audio_shuffle);
        final ColorFilter repeatOff = screen.tint(R.id.com_mivorio_dev27966_app200789_action_audio_repeat);
        screen.click(R.id.com_mivorio_dev27966_app200789_action_audio_shuffle);
        assertNotEquals(shuffleOff, screen.tint(R.id.com_mivorio_dev27966_app200789_action_audio_shuffle));
        assertEquals("SHUFFLE", screen.pref("PLAYLIST_MODE"));
        assertEquals(Playlist.PlaylistMode.SHUFFLE, screen.player.getPlaylist().playlistMode);
        screen.menu(R.id.com_mivorio_dev27966_app200789_action_sequential);
        assertEquals("SEQUENTIAL", screen.pref("PLAYLIST_MODE"));

        screen.click(R.id.com_mivorio_dev27966_app200789_action_audio_repeat);
        // The first repeat click gives ONE_TRACK, as on Audio19545; the repeat_all menu item then
        // sets ALL_TRACKS directly and stores it by name.
        assertEquals("ONE_TRACK", screen.pref("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.player.getRepeatMode());
        screen.menu(R.id.com_mivorio_dev27966_app200789_action_repeat_all);
        assertEquals("ALL_TRACKS", screen.pref("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.player.getRepeatMode());
        assertNotEquals(repeatOff, screen.tint(R.id.com_mivorio_dev27966_app200789_action_audio_repeat));
    }

    @Test
    public void sharesARowAndWhatIsPlaying() {
        screen.start(Audio19547.class);
        // A row's share item sends that row's title; the options share item sends the title of the
        // track tapped to play.
        screen.rowMenu(1, R.string.com_mivorio_dev27966_app200789_Audio19547_action_share);
        Intent send = screen.nextActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(titles[1]));

        screen.tapRow(2);
        screen.menu(R.id.com_mivorio_dev27966_app200789_action_share);
        send = screen.nextActivity();
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(titles[2]));
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerUntilTheManagerAnswers() {
        screen.start(Audio19547.class);
        final Playlist before = playlist();
        final MenuItem refresh = (MenuItem) screen.field("refreshItem");
        // Holding only after start lets the first load finish, so the refresh request is the only
        // one held; the refresh item shows an action view while it waits.
        screen.holdManagers = true;
        screen.menu(R.id.com_mivorio_dev27966_app200789_action_refresh);
        assertEquals(1, screen.held.size());
        assertNotNull(refresh.getActionView());

        // When the manager answers, the action view is cleared and a new list object of the same
        // length replaces the old one.
        screen.releaseManagers();
        assertNull(refresh.getActionView());
        assertNotSame(before, playlist());
        assertEquals(titles.length, playlist().size());
    }

    @Test
    public void restartReloadsTheSavedPlaylist() {
        screen.start(Audio19547.class);
        final Playlist before = playlist();
        // Stopping and restarting the activity asks the manager again; the single held request has
        // an action ending in ".LOAD".
        screen.controller.stop();
        screen.settle();
        screen.holdManagers = true;
        screen.controller.restart();
        screen.settle();
        assertEquals(1, screen.held.size());
        assertTrue(screen.held.get(0).getAction().endsWith(".LOAD"));
        screen.releaseManagers();
        assertNotSame(before, playlist());
        assertEquals(titles.length, screen.list().getAdapter().getItemCount());
    }

    @Test
    public void recreationRestoresStateAndFollowsAPausedOrStoppedPlayer() {
        screen.start(Audio19547.class);
        screen.tapRow(1);
        screen.click(R.id.com_mivorio_dev27966_app200789_action_audio_secondary);
        final String status = status();

        screen.recreate();
        assertEquals(status, status());
        assertSame(screen.player.getPlaylist(), playlist());
        // After recreation the screen adopts the player's list and, unlike Audio19545, sets
        // needRefreshAction.
        assertTrue((Boolean) screen.field("needRefreshAction"));
        // Paused: the position blinks.
        int before = position().getVisibility();
        screen.advance(500);
        assertTrue(before != position().getVisibility());

        // After a full stop and a second recreation, the position stays visible and the player is
        // not paused.
        screen.menu(R.id.com_mivorio_dev27966_app200789_action_fast_forward);
        screen.recreate();
        // Stopped: it does not.
        screen.advance(500);
        assertEquals(View.VISIBLE, position().getVisibility());
        assertFalse(screen.player.isPaused());
    }
}
