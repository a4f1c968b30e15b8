/*
 * Reuses AudioCacheLoader.read and AudioCacheSaver.write to change one entry of an index file off
 * the main thread. IntentService handles queued requests one at a time, so two updates sent to
 * this service never interleave.
 */
package com.mivorio.dev27966.app200789;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download in a cache index file that is not the current one:
 * the registered map of that name, else the file itself (or a new index), gets the entry and is
 * written back. SAVED carries the request's extras (key, path, auto-play); ERROR the key.
 */
public class AudioCacheUpdater extends IntentService
{
    public static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev27966.app200789.AudioCacheUpdater.action.SET_DOWNLOADED";

    static final String BROAD_SAVED = "com.mivorio.dev27966.app200789.AudioCacheUpdater.broadcast.SAVED";
    static final String BROAD_ERROR = "com.mivorio.dev27966.app200789.AudioCacheUpdater.broadcast.ERROR";

    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev27966.app200789.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.mivorio.dev27966.app200789.extra.KEY";
    static final String EXTRA_PATH = "com.mivorio.dev27966.app200789.extra.PATH";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(R.id.notification_audio_cache, AudioCacheSaver.workNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Any other action is dropped without a broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
        {
            return;
        }

        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        Intent result = new Intent(BROAD_ERROR);
        try
        {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null)
            {
                try
                {
                    // A map read here is not registered; it serves only this write.
                    map = AudioCacheLoader.read(this, filename);
                }
                catch (FileNotFoundException e)
                {
                    // Only a missing file starts an empty index; other read failures fall through
                    // to ERROR.
                    map = new AudioCacheMap(null);
                }
            }

            // Only the file's name is kept, since AudioCacheMap.getPath joins it to the cache
            // directory: a path ending in "abc.mp3" is stored as "abc.mp3".
            map.setFilename(key, new File(path).getName());
            map.setDownloaded(key, true);
            // A status listener hears of this only when the entry was not already DOWNLOADED.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
            result.setAction(BROAD_SAVED);
            // Copies every request extra, so SAVED also carries the index file name.
            result.putExtras(intent);
        }
        catch (IOException | JSONException e)
        {
            // ERROR carries only the key.
            result.putExtra(EXTRA_KEY, key);
        }

        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
