/*
 * Drives the set-sound flow end to end on the Audio19545 and Audio19547 screens. A row-menu entry
 * leads to the write-settings prompt and the system settings screen, then to the storage rationale
 * and permission request. Finally SetRingtoneService copies the track into the faked media store
 * and sets the default sound. Each test starts with a fresh ScreenTestSupport, mounted external
 * storage and media-store row 1 wired to an in-memory stream, so the service's copy has somewhere
 * to go. The refusal tests check that declined or impossible steps end in a toast or a dialog and
 * leave no media-store insert behind.
 */
package com.mivorio.dev27966.app200789;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.List;

/** On both screens: row menu -> write settings -> storage permission -> SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneFlowTest {

    /**
     * The only permission the flow requests; used both to grant it and to hand the result back to
     * the screen.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private ScreenTestSupport screen;
    private Uri mediaUri;

    @Before
    public void setUp() {
        // A new support object per test resets the local broadcast manager and the player, so
        // nothing carries over between tests.
        screen = new ScreenTestSupport();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The media store is the host: the copy is its first row.
        mediaUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
        // Gives the service's write to row 1 a stream to land in, so the copy can complete.
        shadowOf(screen.app.getContentResolver()).registerOutputStream(mediaUri, new ByteArrayOutputStream());
    }

    /**
     * Turns the write-settings app-op on or off for this app's uid and package. As the tests show,
     * this decides whether choosing a sound first shows the write-settings prompt.
     */
    private void canWriteSettings(boolean allowed) {
        shadowOf(screen.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), screen.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Presses a button on the newest support-library AlertDialog, then settles so any service the
     * press started runs before the next step.
     */
    private void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        screen.settle();
    }

    /** A row menu entry as the menu hands it over: the group is the action, the id the row. */
    private static MenuItem entry(int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        return item;
    }

    /**
     * Title of the first media-store insert, or null when nothing was inserted, which the tests
     * read as no sound having been set.
     */
    private String setTitle() {
        List<ShadowContentResolver.InsertStatement> inserts =
                shadowOf(screen.app.getContentResolver()).getInsertStatements();
        return inserts.isEmpty() ? null : inserts.get(0).getContentValues().getAsString(MediaStore.MediaColumns.TITLE);
    }

    /**
     * Formats an error string with the name of a sound type, for example the not-mounted error
     * filled with the alarm type.
     */
    private String toast(int format, int type) {
        return screen.app.getString(format, screen.app.getString(type));
    }

    @Test
    public void audio19545AsksForWriteSettingsAndStorageThenSetsTheRingtone() {
        // With write settings denied and the storage rationale on, both prompts must appear before
        // anything is set.
        canWriteSettings(false);
        shadowOf(screen.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        Activity activity = screen.start(Audio19545.class);
        ShadowActivity shadow = shadowOf(activity);

        screen.rowMenu(0, R.string.menu_item_set_ringtone);
        click(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The app-op is allowed before the result comes back, so the screen's recheck on return
        // passes.
        canWriteSettings(true);
        shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
        screen.settle();
        // The storage rationale, then the request under the menu group.
        click(DialogInterface.BUTTON_POSITIVE);
        // Here the code is 1; Audio19547 uses 2 for the notification and 3 for the alarm.
        assertEquals(1, shadow.getLastRequestedPermission().requestCode);

        shadowOf(screen.app).grantPermissions(STORAGE);
        // Robolectric does not call back on its own, so the result is delivered by hand after
        // granting the permission the screen will check.
        activity.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        screen.settle();
        // The default ringtone now points at media row 1, and the inserted title is the first
        // playlist title, the one for row 0.
        assertEquals(mediaUri, RingtoneManager.getActualDefaultRingtoneUri(screen.app, RingtoneManager.TYPE_RINGTONE));
        assertEquals(screen.app.getResources().getStringArray(R.array.playlist_titles)[0], setTitle());
    }

    @Test
    public void audio19547AsksForWriteSettingsAndStorageThenSetsTheAlarm() {
        canWriteSettings(false);
        // No rationale is set here, so returning from settings goes straight to the permission
        // request.
        Activity activity = screen.start(Audio19547.class);
        ShadowActivity shadow = shadowOf(activity);

        screen.rowMenu(1, R.string.com_mivorio_dev27966_app200789_Audio19547_action_set_alarm);
        click(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The write-settings screen is started under request code 50.
        assertEquals(50, settings.requestCode);

        canWriteSettings(true);
        shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
        screen.settle();
        // Storage is asked for under the menu group; nothing is set before it is given.
        assertEquals(3, shadow.getLastRequestedPermission().requestCode);
        assertNull(setTitle());

        shadowOf(screen.app).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(3, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        screen.settle();
        assertEquals(mediaUri, RingtoneManager.getActualDefaultRingtoneUri(screen.app, RingtoneManager.TYPE_ALARM));
        // Row 1's title from Audio19547's own title array, matching the row that was long-pressed.
        assertEquals(screen.app.getResources().getStringArray(
                R.array.com_mivorio_dev27966_app200789_Audio19547_titles)[1], setTitle());
    }

    @Test
    public void audio19547RefusalsSetNothing() {
        // The rationale is turned on so that declining inside it can be tested.
        shadowOf(screen.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        Activity activity = screen.start(Audio19547.class);
        ShadowActivity shadow = shadowOf(activity);
        int notification = R.string.com_mivorio_dev27966_app200789_Audio19547_action_set_notification;

        // Write settings declined, then storage declined in the rationale and in the request.
        canWriteSettings(false);
        screen.rowMenu(0, notification);
        // Declining the write-settings prompt starts no settings activity.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadow.getNextStartedActivityForResult());
        canWriteSettings(true);
        screen.rowMenu(0, notification);
        // With writing allowed, declining the rationale requests nothing; accepting it requests
        // storage under code 2, which is then denied.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadow.getLastRequestedPermission());
        screen.rowMenu(0, notification);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, shadow.getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(2, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        screen.settle();

        shadowOf(screen.app).grantPermissions(STORAGE);
        // With storage granted, the notification entry on row 3 is refused with the not-file error
        // for the notification type.
        screen.rowMenu(3, notification);
        assertEquals(toast(R.string.com_mivorio_dev27966_app200789_Audio19547_error_not_file, R.string.type_notification),
                ShadowToast.getTextOfLatestToast());
        // Row id 99 under group 2 is refused with the error_no_human toast.
        activity.onContextItemSelected(entry(2, 99));
        assertEquals(screen.app.getString(R.string.com_mivorio_dev27966_app200789_Audio19547_error_no_human),
                ShadowToast.getTextOfLatestToast());
        // With no phone, the group 1 entry is refused with the no-phone toast.
        shadowOf(screen.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        activity.onContextItemSelected(entry(1, 0));
        assertEquals(screen.app.getString(R.string.com_mivorio_dev27966_app200789_Audio19547_error_no_phone),
                ShadowToast.getTextOfLatestToast());
        // With storage unmounted, the alarm entry is refused with the not-mounted error for the
        // alarm type.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        screen.rowMenu(0, R.string.com_mivorio_dev27966_app200789_Audio19547_action_set_alarm);
        assertEquals(toast(R.string.com_mivorio_dev27966_app200789_Audio19547_error_not_mounted, R.string.type_alarm),
                ShadowToast.getTextOfLatestToast());
        // Settles so that any service started along the way would have run before checking that
        // nothing was inserted.
        screen.settle();
        assertNull(setTitle());
    }

    @Test
    public void audio19545RefusalsSetNothing() {
        // Storage is granted up front, so only the checks under test can refuse.
        shadowOf(screen.app).grantPermissions(STORAGE);
        Activity activity = screen.start(Audio19545.class);

        activity.onContextItemSelected(entry(2, 99));
        assertEquals(screen.app.getString(R.string.message_playlist_item_out_of_range), ShadowToast.getTextOfLatestToast());
        shadowOf(screen.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        activity.onContextItemSelected(entry(1, 0));
        assertEquals(screen.app.getString(R.string.error_ringtone_no_phone), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // On this screen the entry with the menu_item_cache title is expected to reach the alarm's
        // not-mounted check.
        screen.rowMenu(0, R.string.menu_item_cache);
        assertEquals(toast(R.string.error_ringtone_not_mounted, R.string.type_alarm), ShadowToast.getTextOfLatestToast());
        screen.settle();
        assertNull(setTitle());
    }
}
