package com.mivorio.dev27966.app200789;

import android.net.Uri;

import java.io.File;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.PendingTaskHandle;

/**
 * The cache index: entries by key (the item's uri). The map is read by the sync tasks on a
 * background thread and saved by AudioCacheSaver on its worker while the service changes it, so
 * the entries sit in a concurrent map.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleted(String key, String targetPath, boolean deleted);
    }

    /** A shared map that holds nothing; services replace it with their own. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static String directory = "";

    public DeleteListener deleteListener;
    public PendingTaskHandle.StatusListener statusListener;

    final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    /** The directory the downloaded files go to, set by the cache service from its context. */
    static void setDirectory(String path)
    {
        directory = path;
    }

    public String getDirectory()
    {
        return directory;
    }

    public boolean contains(String key)
    {
        return (key != null) && items.containsKey(key);
    }

    /**
     * A copy of the entry as it is now, or CacheItem.empty() for an unknown key.
     */
    public CacheItem getItem(String key)
    {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String key)
    {
        return getItem(key).status;
    }

    public boolean isDownloaded(String key)
    {
        return getItem(key).cached;
    }

    /**
     * The full path of the entry's file, or "" when the key has no entry or no file name.
     */
    public String getPath(String key)
    {
        String name = getItem(key).fileName;
        if ((name == null) || (name.length() == 0))
        {
            return "";
        }

        return new File(directory, name).getPath();
    }

    private CacheItem entry(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);
        }

        return item;
    }

    /**
     * Creates the entry if needed. Listeners hear only of a status that differs from the old one.
     */
    public void setStatus(String key, CacheItem.Status status)
    {
        if (key == null)
        {
            return;
        }

        CacheItem item = entry(key);
        if (item.status != status)
        {
            item.status = status;
            if (statusListener != null)
            {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public void setDownloaded(String key, boolean downloaded)
    {
        if (key != null)
        {
            entry(key).cached = downloaded;
        }
    }

    public void setFilename(String key, String fileName)
    {
        if (key != null)
        {
            entry(key).fileName = fileName;
        }
    }

    public void setProgress(String key, int progress)
    {
        if (key != null)
        {
            entry(key).progress = progress;
        }
    }

    /**
     * The same uri always gives the same name: a hash of the uri, with the extension of its last
     * path segment when it has a short one.
     */
    public String generateFilename(String uri)
    {
        String extension = "";
        String segment = Uri.parse(uri).getLastPathSegment();
        if (segment != null)
        {
            int dot = segment.lastIndexOf('.');
            if ((dot >= 0) && (segment.length() - dot <= 6) && segment.substring(dot + 1).matches("[A-Za-z0-9]+"))
            {
                extension = segment.substring(dot).toLowerCase();
            }
        }

        try
        {
            StringBuilder name = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(uri.getBytes("UTF-8")))
            {
                name.append(String.format("%02x", b));
            }
            return name + extension;
        }
        catch (Exception e)
        {
            return Integer.toHexString(uri.hashCode()) + extension;
        }
    }

    /**
     * Folds the other map's entries into this one; where both hold a key, the other's entry wins.
     */
    public void merge(AudioCacheMap other)
    {
        for (Map.Entry<String, CacheItem> e : other.items.entrySet())
        {
            items.put(e.getKey(), e.getValue().copy());
        }
    }
}
