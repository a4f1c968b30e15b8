/*
 * Runs SetRingtoneService directly on intents built the way the screens build them, and checks the
 * media-store insert, the bytes written, the default sound for the chosen type and the local
 * broadcast. setUp registers a receiver that collects the success and error broadcasts in
 * outcomes, and maps media-store row 1 to an in-memory stream. One test copies a local temporary
 * file as the alarm sound. The other asks for an asset that is not there and expects only the
 * error broadcast.
 */
package com.mivorio.dev27966.app200789;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService started by intent as the screens start it. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * The folder passed with asset items; the local-file test passes null because its uri is
     * already absolute.
     */
    private static final String FOLDER = "Audio19545/playlist_200789_27966_19545";

    private Application app;
    /**
     * Every success or error broadcast, in the order delivered.
     */
    private final List<Intent> outcomes = new ArrayList<>();
    /**
     * Receives the bytes the service writes to media row 1.
     */
    private final ByteArrayOutputStream stored = new ByteArrayOutputStream();
    private Uri mediaUri;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                outcomes.add(intent);
            }
        }, filter);
        // The media store is the host: the copy is its first row and its content goes to 'stored'.
        mediaUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
        shadowOf(app.getContentResolver()).registerOutputStream(mediaUri, stored);
    }

    /**
     * Puts the item, the folder and a RingtoneManager TYPE_ constant under the service's full
     * extra names.
     */
    private static Intent startIntent(Context context, AudioItem item, String folder, int type) {
        return new Intent(context, SetRingtoneService.class)
                .putExtra("com.mivorio.dev27966.app200789.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.mivorio.dev27966.app200789.SetRingtoneService.AUDIO_FOLDER", folder)
                .putExtra("com.mivorio.dev27966.app200789.SetRingtoneService.RINGTONE_TYPE", type);
    }

    /** Runs the service on the intent as Android hands it over, then delivers its broadcast. */
    private static void run(Intent intent) {
        SetRingtoneService service = Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get();
        service.onHandleIntent(intent);
        // The local broadcast manager delivers through the main looper, so without this idle
        // outcomes would stay empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ContentValues insertedValues() {
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        // Exactly one insert is expected, and it must go to the external audio table.
        assertEquals(1, inserts.size());
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
        return inserts.get(0).getContentValues();
    }

    @Test
    public void setsALocalFileAsTheAlarmSound() throws Exception {
        // Three known bytes, so the copy can be compared byte for byte.
        File file = File.createTempFile("alarm", ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        // The item has no title, so the file name is expected to be used as the title.
        run(startIntent(app, new AudioItem(Uri.fromFile(file).toString(), null, null, AudioItem.Kind.FILE), null,
                RingtoneManager.TYPE_ALARM));

        assertEquals(mediaUri, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        // Only the requested type is set; the ringtone stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertArrayEquals(new byte[]{1, 2, 3}, stored.toByteArray());
        ContentValues values = insertedValues();
        assertEquals(file.getName(), values.getAsString(MediaStore.MediaColumns.TITLE));
        // An alarm goes under the Alarms relative path with IS_ALARM set.
        assertEquals("Alarms", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(values.getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
    }

    @Test
    public void aMissingSoundBroadcastsTheErrorAndSetsNothing() {
        // An asset that does not exist under FOLDER, requested as the notification sound.
        run(startIntent(app, new AudioItem("missing.mp3", "Gone", null, AudioItem.Kind.ASSET), FOLDER,
                RingtoneManager.TYPE_NOTIFICATION));

        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        // A failed copy leaves neither a default sound nor a media-store row.
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
        assertEquals(1, outcomes.size());
        assertEquals(SetRingtoneService.BROADCAST_ERROR, outcomes.get(0).getAction());
        // The error broadcast's reason names the missing file.
        assertTrue(outcomes.get(0).getStringExtra(SetRingtoneService.EXTRA_REASON).contains("missing.mp3"));
    }
}
