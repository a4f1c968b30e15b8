package com.mivorio.dev27966.app200789;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * IntentService that makes a playlist track the default ringtone, notification or alarm sound: it
 * copies the track (an asset of the playlist's folder, or a local file) to the shared Ringtones,
 * Notifications or Alarms folder, registers it with the media store for that type and sets it as
 * the default. RINGTONE_SET or ERROR (with the reason) is broadcast when done.
 */
public class SetRingtoneService extends IntentService {

    static final String PREFIX = "com.mivorio.dev27966.app200789.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    /** Why it failed, on ERROR. */
    static final String EXTRA_REASON = PREFIX + "REASON";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            if (item == null || item.uri == null)
                throw new IOException("No track");
            final Uri uri = install(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(BROADCAST_RINGTONE_SET);
        } catch (Exception e) {
            e.printStackTrace();
            result = new Intent(BROADCAST_ERROR).putExtra(EXTRA_REASON, e.toString());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track into the type's shared folder and registers it with the media store. Returns
     * the media store's content uri of the copy.
     */
    private Uri install(AudioItem item, String folder, int type) throws IOException {
        final String directory;
        final String flag;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.Media.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.Media.IS_ALARM;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        final String name = new File(item.uri).getName();
        final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));

        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(flag, true);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        final ContentResolver resolver = getContentResolver();
        final InputStream in = openSound(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store owns the shared folders: it makes the file and hands out its
                // stream.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                final Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null)
                    throw new IOException("The media store refused " + name);
                try {
                    copy(in, resolver.openOutputStream(uri));
                } catch (IOException e) {
                    resolver.delete(uri, null, null);
                    throw e;
                }
                return uri;
            }
            final File dir = Environment.getExternalStoragePublicDirectory(directory);
            if (!dir.isDirectory() && !dir.mkdirs())
                throw new IOException("Can't create " + dir);
            final File file = new File(dir, name);
            copy(in, new FileOutputStream(file));
            final String path = file.getAbsolutePath();
            values.put(MediaStore.MediaColumns.DATA, path);
            final Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
            // A copy made before is registered again rather than twice.
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            final Uri uri = resolver.insert(table, values);
            if (uri == null)
                throw new IOException("The media store refused " + path);
            return uri;
        } finally {
            in.close();
        }
    }

    /**
     * Opens an asset the way the screens do (folder "music" and uri "a.mp3" give "music/a.mp3"), or
     * a local file given by path, file uri or content uri.
     */
    private InputStream openSound(AudioItem item, String folder) throws IOException {
        if (item.isAsset())
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        final Uri uri = Uri.parse(item.uri);
        if (uri.getScheme() == null || "file".equals(uri.getScheme()))
            return new FileInputStream(uri.getPath());
        final InputStream in = getContentResolver().openInputStream(uri);
        if (in == null)
            throw new IOException("Can't open " + item.uri);
        return in;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        if (out == null)
            throw new IOException("No output stream");
        try {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
        } finally {
            out.close();
        }
    }
}
