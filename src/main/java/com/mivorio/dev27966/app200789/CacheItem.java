package com.mivorio.dev27966.app200789;

/**
 * One entry of the offline cache: whether its file is downloaded, the file's name inside the
 * cache directory, its status and the stored playback position.
 */
public class CacheItem
{
    public enum Status
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean cached;
    public String fileName = "";
    public Status status = Status.NONE;
    public int progress;

    /**
     * A placeholder for a key that has no entry: not cached, no file, status NONE.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }

    CacheItem copy()
    {
        CacheItem item = new CacheItem();
        item.cached = cached;
        item.fileName = fileName;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
