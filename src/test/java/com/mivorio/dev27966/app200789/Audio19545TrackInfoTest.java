/*
 * Checks the track info lookup on Audio19545. A lookup starts when pendingItem is set and the
 * progress dialog is shown; the result then appears in dialog 2 as title, header and description
 * texts. A local TrackInfoServer answers the HTTP requests and counts hits. The AsyncTask executor
 * is swapped for a thread pool, so tests poll with TrackInfoServer.await for background results
 * and use idle() only for main-looper work.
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

/** Track info on Audio19545: row menu "properties" -> wait dialog 3 -> lookup -> info dialog 2. */
@RunWith(RobolectricTestRunner.class)
public class Audio19545TrackInfoTest {

    /**
     * The expected header lines are joined with the platform line separator.
     */
    private static final String EOL = System.getProperty("line.separator");

    private TrackInfoServer web;
    private ScreenTestSupport screen;
    private Audio19545 activity;

    @Before
    public void setUp() throws Exception {
        web = new TrackInfoServer();
        screen = new ScreenTestSupport();
        activity = (Audio19545) screen.start(Audio19545.class);
        // The lookups run in the background, as on a device.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
    }

    @After
    public void tearDown() {
        web.stop();
    }

    private void lookUp(AudioItem item) {
        // Starts a lookup: the item goes in pendingItem, then showing the wait dialog starts the
        // task.
        activity.pendingItem = item;
        activity.showDialog(Audio19545.DIALOG_PROGRESS);
    }

    private Dialog dialog(int id) {
        return shadowOf(activity).getDialogById(id);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String shown(int id) {
        // Dialog 2 is the info dialog; the helper fails unless it is showing.
        Dialog dialog = dialog(2);
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Builds the expected header from the screen's own format strings, one line each for bitrate
     * mode, channels with sample rate, kbps, version and frame count.
     */
    private String header(boolean vbr, int channels, int rate, int kbps, int version, int frames) {
        return activity.getString(vbr ? R.string.image_info_format_vbr : R.string.image_info_format_cbr) + EOL
                + activity.getString(R.string.image_info_format_channels, channels, rate) + EOL
                + activity.getString(R.string.image_info_format_bitrate, kbps) + EOL
                + activity.getString(R.string.image_info_format_vendor, version) + EOL
                + activity.getString(R.string.image_info_format_frames, frames);
    }

    @Test
    public void rowPropertiesShowsTheHeaderOfAShippedAsset() {
        screen.rowMenu(0, R.string.menu_item_image_info);

        // The result arrives from a background thread, so the test polls showingTrackInfo instead
        // of idling the looper; once it is shown, currentTask has been cleared.
        TrackInfoServer.await(() -> activity.showingTrackInfo);
        assertTrue(shown(R.id.shoutcastTextView).contains(
                activity.getString(R.string.image_info_format_channels, 1, 22050)));
        assertNull(activity.currentTask);
    }

    @Test
    public void localFileShowsItsTagTitleAndHeader() throws Exception {
        lookUp(new AudioItem(TrackInfoServer.localFile("cbr_mono.mp3"), "Tone", "A local tone", AudioItem.Kind.FILE));

        TrackInfoServer.await(() -> activity.showingTrackInfo);
        // The title text holds the item title, a blank line, then the tag title.
        assertEquals("Tone" + EOL + EOL + "Test Tone", shown(R.id.trackTitleTextView));
        assertEquals(header(false, 1, 22050, 32, 2, 12), shown(R.id.shoutcastTextView));
        assertEquals("A local tone", shown(R.id.trackDescriptionTextView));
    }

    @Test
    public void remoteStreamIsReadOverHttp() {
        lookUp(new AudioItem(web.uri("/tone.mp3"), "Radio", "", AudioItem.Kind.STREAM));

        TrackInfoServer.await(() -> activity.showingTrackInfo);
        assertEquals(header(true, 2, 44100, 52, 1, 17), shown(R.id.shoutcastTextView));
    }

    @Test
    public void webPageIsRememberedAndShownEmptyAtOnceNextTime() {
        String page = web.uri("/page.html");
        lookUp(new AudioItem(page, "Page", "", AudioItem.Kind.HTML));
        TrackInfoServer.await(() -> activity.showingTrackInfo);
        // A web page yields no header: its URL is kept in lastBadHtml and the header text is
        // empty.
        assertEquals(page, activity.lastBadHtml);
        assertEquals("Page", shown(R.id.trackTitleTextView));
        assertEquals("", activity.trackInfoShoutcast);

        ((AlertDialog) dialog(2)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(activity.showingTrackInfo);

        // The second lookup of the same page shows the dialog after only idling the looper, and
        // the server still counts a single hit.
        lookUp(new AudioItem(page, "Page", "", AudioItem.Kind.HTML));
        idle();
        assertTrue(activity.showingTrackInfo);
        assertEquals(1, web.hits.get());
    }

    @Test
    public void failedPageFetchShowsEmptyInfoAndIsNotRemembered() {
        lookUp(new AudioItem(web.uri("/none.html"), "Gone", "", AudioItem.Kind.HTML));

        TrackInfoServer.await(() -> activity.showingTrackInfo);
        assertEquals("Gone", activity.trackInfoTitle);
        // A failed fetch still shows the dialog with the item title, but the URL is not kept.
        assertNull(activity.lastBadHtml);
    }

    @Test
    public void cancellingTheWaitDialogCancelsTheLookup() {
        lookUp(new AudioItem(web.uri("/slow.mp3"), "Slow", "", AudioItem.Kind.STREAM));
        AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) activity.currentTask;

        // Cancelling the wait dialog clears currentTask and pendingItem at once. Only then is the
        // server's release latch counted down and the task awaited; it must end cancelled, with no
        // info dialog.
        dialog(Audio19545.DIALOG_PROGRESS).cancel();
        idle();
        assertNull(activity.currentTask);
        assertNull(activity.pendingItem);

        web.release.countDown();
        TrackInfoServer.await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(task.isCancelled());
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void noPendingItemRemovesTheWaitDialog() {
        // Without a pending item, the wait dialog is removed rather than left showing.
        lookUp(null);
        idle();

        assertNull(dialog(Audio19545.DIALOG_PROGRESS));
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void assetThatCannotBeOpenedRemovesTheWaitDialog() {
        // An asset that cannot be opened ends the same way, with no task left behind.
        lookUp(new AudioItem("missing.mp3", "Missing", "", AudioItem.Kind.ASSET));
        idle();

        assertNull(dialog(Audio19545.DIALOG_PROGRESS));
        assertNull(activity.currentTask);
        assertFalse(activity.showingTrackInfo);
    }
}
