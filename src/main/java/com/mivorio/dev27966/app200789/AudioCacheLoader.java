/*
 * Turns a cache index file back into an AudioCacheMap. The static read does the parsing and is
 * also called by AudioCacheUpdater. onHandleIntent runs read on the IntentService worker thread,
 * registers the map when read succeeds, and always answers by local broadcast with the same file
 * name.
 */
package com.mivorio.dev27966.app200789;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Reads a cache index file (the app's files directory, in the form AudioCacheSaver writes) into a
 * new map, registers it under the file's name and answers LOADED, FILE_NOT_FOUND or ERROR. The
 * MERGE_AND_DELETE flag of the request is handed back with the answer.
 */
public class AudioCacheLoader extends IntentService
{
    static final String BROAD_LOADED = "com.mivorio.dev27966.app200789.AudioCacheLoader.broadcast.LOADED";
    static final String BROAD_FILE_NOT_FOUND = "com.mivorio.dev27966.app200789.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROAD_ERROR = "com.mivorio.dev27966.app200789.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    /**
     * A missing file comes out as FileNotFoundException, which callers handle apart from other
     * errors: here it becomes FILE_NOT_FOUND, while AudioCacheUpdater starts a new map.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException
    {
        File file = context.getFileStreamPath(filename);
        if (!file.exists())
        {
            throw new FileNotFoundException(file.getPath());
        }

        byte[] data = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try
        {
            int read = 0;
            // InputStream.read may return fewer bytes than asked, so this loops until the buffer
            // is full or the stream ends with -1.
            while (read < data.length)
            {
                int n = in.read(data, read, data.length - read);
                if (n < 0)
                {
                    break;
                }
                read += n;
            }
        }
        finally
        {
            in.close();
        }

        // The text must be one JSON object whose keys are item uris and whose values are entry
        // objects as AudioCacheSaver.write produces them.
        JSONObject json = new JSONObject(new String(data, "UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); )
        {
            String key = keys.next();
            // getJSONObject throws if a value is not an object, so one malformed entry fails the
            // whole load with ERROR.
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.fileName = entry.optString("file", "");
            item.cached = entry.optBoolean("cached", false);
            item.progress = entry.optInt("progress", 0);
            try
            {
                item.status = CacheItem.Status.valueOf(entry.optString("status", "NONE"));
            }
            catch (IllegalArgumentException e)
            {
                // An unknown status name is turned into a JSONException so it is reported as ERROR
                // instead of escaping as a runtime exception.
                throw new JSONException("Unknown status in " + key);
            }
            map.items.put(key, item);
        }

        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action;
        try
        {
            // registerCache runs only after read has returned, so a failed load registers nothing.
            AudioCacheService.registerCache(filename, read(this, filename));
            action = BROAD_LOADED;
        }
        catch (FileNotFoundException e)
        {
            action = BROAD_FILE_NOT_FOUND;
        }
        catch (IOException | JSONException e)
        {
            action = BROAD_ERROR;
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // The request's merge flag is echoed unchanged, false when absent.
        result.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
