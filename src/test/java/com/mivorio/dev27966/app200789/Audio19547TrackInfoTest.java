/*
 * Tests the track-info flow of Audio19547 under Robolectric: each test either picks the properties
 * row menu or sets pendingInfoItem and shows wait dialog 3, then waits for showingTrackInfo and
 * reads text views of info dialog 2. setUp starts a TrackInfoServer for remote items, launches the
 * screen through ScreenTestSupport and runs AsyncTasks on a cached thread pool, so lookups finish
 * off the test thread and must be awaited. Tests that need a lookup to run inline, or not at all,
 * swap the executor again. Expected header text is built by header() from the same string
 * resources, so assertions follow the resources.
 */
package com.mivorio.dev27966.app200789;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Track info on Audio19547: row menu "properties" -> wait dialog 3 -> lookup -> info dialog 2. */
@RunWith(RobolectricTestRunner.class)
public class Audio19547TrackInfoTest {

    /**
     * Expected multi-line texts are joined with the JVM's line separator.
     */
    private static final String EOL = System.getProperty("line.separator");
    private static final int TITLE = R.id.com_mivorio_dev27966_app200789_action_track_info_title;
    private static final int HEADER = R.id.com_mivorio_dev27966_app200789_action_track_shoutcast;

    private TrackInfoServer web;
    private ScreenTestSupport screen;
    private Audio19547 activity;

    @Before
    public void setUp() throws Exception {
        web = new TrackInfoServer();
        screen = new ScreenTestSupport();
        activity = (Audio19547) screen.start(Audio19547.class);
        // The lookups run in the background, as on a device.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
    }

    @After
    public void tearDown() {
        web.stop();
    }

    /**
     * The item must be set before showDialog(3), because the wait dialog acts on it; with null the
     * dialog is removed, as noPendingItemRemovesTheWaitDialog checks.
     */
    private void lookUp(AudioItem item) {
        activity.pendingInfoItem = item;
        activity.showDialog(3);
    }

    /**
     * Returns the dialog the shadow recorded for this id, or null when there is none, which the
     * empty-item test relies on.
     */
    private Dialog dialog(int id) {
        return shadowOf(activity).getDialogById(id);
    }

    /**
     * Runs queued main-looper work, such as task results posted back and dialog dismiss callbacks.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Always reads from info dialog 2 and fails first if it is not showing.
     */
    private String shown(int id) {
        Dialog dialog = dialog(2);
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Five lines with no trailing separator; header(false, 1, 22050, 32, 2, 12) gives the id3v2
     * prefix, then header_icy formatted with 1 and 22050, genre with 32, url with 2 and audio_info
     * with 12.
     */
    private String header(boolean vbr, int channels, int rate, int kbps, int version, int frames) {
        return activity.getString(vbr ? R.string.com_mivorio_dev27966_app200789_Audio19547_metadata_prefix_id3v1
                        : R.string.com_mivorio_dev27966_app200789_Audio19547_metadata_prefix_id3v2) + EOL
                + activity.getString(R.string.com_mivorio_dev27966_app200789_Audio19547_metadata_header_icy, channels, rate) + EOL
                + activity.getString(R.string.com_mivorio_dev27966_app200789_Audio19547_metadata_genre, kbps) + EOL
                + activity.getString(R.string.com_mivorio_dev27966_app200789_Audio19547_metadata_url, version) + EOL
                + activity.getString(R.string.com_mivorio_dev27966_app200789_Audio19547_metadata_audio_info, frames);
    }

    @Test
    public void rowPropertiesShowsTheHeaderOfAShippedAsset() {
        screen.rowMenu(0, R.string.com_mivorio_dev27966_app200789_Audio19547_properties);

        // Polls because the lookup runs on the thread pool, not the main looper.
        TrackInfoServer.await(() -> activity.showingTrackInfo);
        assertTrue(shown(HEADER).contains(activity.getString(
                R.string.com_mivorio_dev27966_app200789_Audio19547_metadata_header_icy, 1, 22050)));
        // pendingTask is cleared once the lookup has delivered its result.
        assertNull(activity.pendingTask);
    }

    @Test
    public void localFileShowsItsTagTitleAndHeader() throws Exception {
        lookUp(new AudioItem(TrackInfoServer.localFile("cbr_mono.mp3"), "Tone", "A local tone", AudioItem.Kind.FILE));

        TrackInfoServer.await(() -> activity.showingTrackInfo);
        // The item's own title, a blank line, then the tag title read from the file.
        assertEquals("Tone" + EOL + EOL + "Test Tone", shown(TITLE));
        assertEquals(header(false, 1, 22050, 32, 2, 12), shown(HEADER));
    }

    @Test
    public void remoteUriIsFetchedOverHttpAndItsHeaderShown() {
        // A web-page item goes to ArtworkTask, which reads the header of what it fetched.
        lookUp(new AudioItem(web.uri("/tone.mp3"), "Linked", "", AudioItem.Kind.HTML));

        TrackInfoServer.await(() -> activity.showingTrackInfo);
        assertEquals(header(true, 2, 44100, 52, 1, 17), shown(HEADER));
        // Stays null because the fetched URI held audio.
        assertNull(activity.lastBadHtml);
    }

    @Test
    public void uriWithoutAudioIsRememberedAndShownEmptyAtOnceNextTime() {
        // The page has no audio, so its URI is remembered in lastBadHtml and the header stays
        // empty.
        String page = web.uri("/page.html");
        lookUp(new AudioItem(page, "Page", "", AudioItem.Kind.HTML));
        TrackInfoServer.await(() -> activity.showingTrackInfo);
        assertEquals(page, activity.lastBadHtml);
        assertEquals("Page", shown(TITLE));
        assertEquals("", activity.trackShoutcast);

        ((AlertDialog) dialog(2)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the positive button's dismiss run so showingTrackInfo is reset before the second
        // lookup.
        idle();
        assertFalse(activity.showingTrackInfo);

        lookUp(new AudioItem(page, "Page", "", AudioItem.Kind.HTML));
        // Only idle here, no await: the remembered URI is answered on the main looper without a
        // background fetch.
        idle();
        assertTrue(activity.showingTrackInfo);
        // One hit in all proves the second lookup did not fetch the page again.
        assertEquals(1, web.hits.get());
    }

    @Test
    public void aLookupRestoredBeforeTheListHasLoadedRunsOnceItHas() {
        // The asset lookup is still running when the screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // With an executor that drops tasks, this lookup never runs, so it is still pending when
        // the screen is recreated.
        lookUp(((Playlist) screen.field("currentPlaylist")).getItem(0));
        // While managers are held the recreated screen has no playlist yet, as the assertion below
        // checks.
        screen.holdManagers = true;
        // From here tasks run inline, so the restored lookup completes as soon as it is started.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = (Audio19547) screen.recreate();
        assertNull(screen.field("currentPlaylist"));
        // Android restores the wait dialog, which Robolectric's showDialog does not save.
        activity.showDialog(3);

        // Releasing the managers loads the list, and the restored lookup is expected to run then
        // and show the asset's header.
        screen.releaseManagers();
        assertTrue(shown(HEADER).contains(activity.getString(
                R.string.com_mivorio_dev27966_app200789_Audio19547_metadata_header_icy, 1, 22050)));
    }

    @Test
    public void cancellingTheWaitDialogCancelsTheLookup() {
        lookUp(new AudioItem(web.uri("/slow.mp3"), "Slow", "", AudioItem.Kind.STREAM));
        // Captured first, because cancelling clears pendingTask.
        AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) activity.pendingTask;

        dialog(3).cancel();
        idle();
        assertNull(activity.pendingTask);
        assertNull(activity.pendingInfoItem);

        // The task is let go only after the cancel, then awaited until FINISHED so its cancelled
        // state and the absent info dialog can be checked.
        web.release.countDown();
        TrackInfoServer.await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(task.isCancelled());
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void noPendingItemRemovesTheWaitDialog() {
        lookUp(null);
        idle();

        assertNull(dialog(3));
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void assetThatCannotBeOpenedShowsEmptyInfo() {
        // An asset that cannot be opened still shows info, at once after idle, with only the title
        // and an empty header.
        lookUp(new AudioItem("missing.mp3", "Missing", "", AudioItem.Kind.ASSET));
        idle();

        assertTrue(activity.showingTrackInfo);
        assertEquals("Missing", shown(TITLE));
        assertEquals("", activity.trackShoutcast);
        assertNull(activity.pendingTask);
    }
}
