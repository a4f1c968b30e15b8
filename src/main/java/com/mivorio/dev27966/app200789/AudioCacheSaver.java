/*
 * Serialises a registered AudioCacheMap to JSON in the app's private files. onStartCommand puts
 * the service in the foreground before the base class queues the intent. onHandleIntent then looks
 * the map up by the request's file name, write stores it, and one broadcast reports the outcome.
 * write and workNotification are also used by AudioCacheUpdater.
 */
package com.mivorio.dev27966.app200789;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the map registered under a file name (AudioCacheService.registerCache) to that file in
 * the app's files directory as JSON, and answers SAVED or ERROR. It is started as a foreground
 * service, so it shows the cache's notification while it works.
 */
public class AudioCacheSaver extends IntentService
{
    static final String BROAD_SAVED = "com.mivorio.dev27966.app200789.AudioCacheSaver.broadcast.SAVED";
    static final String BROAD_ERROR = "com.mivorio.dev27966.app200789.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * A quiet notification on AudioCacheService.CHANNEL_ID: it alerts only once and shows no time.
     */
    static Notification workNotification(Context context)
    {
        return new NotificationCompat.Builder(context, AudioCacheService.CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download).setOnlyAlertOnce(true).setShowWhen(false).build();
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException
    {
        JSONObject json = new JSONObject();
        // items is a ConcurrentHashMap, so this iteration does not throw on concurrent changes,
        // though entries changed meanwhile may or may not be written.
        for (Map.Entry<String, CacheItem> e : map.items.entrySet())
        {
            CacheItem item = e.getValue();
            JSONObject entry = new JSONObject();
            entry.put("file", item.fileName);
            entry.put("cached", item.cached);
            // Stored by enum name, which AudioCacheLoader.read turns back with valueOf.
            entry.put("status", item.status.name());
            entry.put("progress", item.progress);
            json.put(e.getKey(), entry);
        }

        // MODE_PRIVATE replaces the previous file content rather than appending to it.
        FileOutputStream out = context.openFileOutput(filename, MODE_PRIVATE);
        try
        {
            out.write(json.toString().getBytes("UTF-8"));
        }
        finally
        {
            out.close();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Uses the same notification id as AudioCacheUpdater, so both services show one
        // notification.
        startForeground(R.id.notification_audio_cache, workNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // Stays ERROR unless the write succeeds, so an unregistered name and a failed write get
        // the same answer.
        String action = BROAD_ERROR;
        if (map != null)
        {
            try
            {
                write(this, filename, map);
                action = BROAD_SAVED;
            }
            catch (IOException | JSONException ignored)
            {
            }
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name is echoed so the receiver can tell which index was saved.
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
